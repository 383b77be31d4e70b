/* Stand-in for the modelling platform's theory translator, which cannot be had: a small working replacement. */
package de.brarotro.eventb.translator;

import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;

/** Where the translator, finding a theory without a mapping file, sends the user to create one. */
public final class TheoryMappingLinks {
	private static volatile Consumer<IProject> creator;

	private TheoryMappingLinks() {
	}

	/** Sets what creates the mapping files of a project. */
	public static void setCreator(final Consumer<IProject> creator) {
		TheoryMappingLinks.creator = creator;
	}
}
