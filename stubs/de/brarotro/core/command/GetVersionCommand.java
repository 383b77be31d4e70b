/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;

/** The version of the animator: here the stand-in's own. */
public final class GetVersionCommand {
	private GetVersionCommand() {
	}

	public static GetVersionCommand getVersion(final Animator animator) {
		return new GetVersionCommand();
	}

	public String getVersion() {
		return "stand-in 1.0.0";
	}

	public String getRevision() {
		return "-";
	}

	public String getLastChanged() {
		return "-";
	}

	public String getProlog() {
		return "none (Java stand-in, Java " + System.getProperty("java.version") + ")";
	}
}
