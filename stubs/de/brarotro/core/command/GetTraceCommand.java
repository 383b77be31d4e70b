/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.exceptions.ProBException;

/** The shortest trace to the state that the last check found an error in. */
public final class GetTraceCommand {
	private GetTraceCommand() {
	}

	public static List<String> getTrace(final Animator animator) throws ProBException {
		final List<String> trace = new ArrayList<>();
		if (animator.getErrorState() != null) {
			for (Operation op : animator.pathTo(animator.getErrorState().getId())) {
				trace.add(op.toString());
			}
		}
		return trace;
	}
}
