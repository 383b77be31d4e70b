/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

/** A preference of the animator with its default value. */
public final class ProBPreference {
	public final String name;
	public final String defaultValue;

	public ProBPreference(final String name, final String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}
}
