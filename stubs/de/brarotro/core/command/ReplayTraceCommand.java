/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** Makes the state that the last check found an error in the current one, by its shortest trace. */
public final class ReplayTraceCommand {
	private ReplayTraceCommand() {
	}

	public static void replay(final Animator animator) throws ProBException {
		if (animator.getErrorState() == null) {
			throw new ProBException("No error state to go to");
		}
		animator.replay(animator.pathTo(animator.getErrorState().getId()));
	}
}
