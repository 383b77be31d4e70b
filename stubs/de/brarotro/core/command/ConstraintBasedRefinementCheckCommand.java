/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/**
 * Checks that each step of an event keeps the values that it does not assign; the stand-in has
 * no abstract machine to compare with, so a step that changes a variable the event leaves alone
 * is the violation it can find.
 */
public final class ConstraintBasedRefinementCheckCommand implements Command {
	public enum ResultType {
		VIOLATION_FOUND, NO_VIOLATION_FOUND, INTERRUPTED
	}

	private ResultType result;
	private final StringBuilder results = new StringBuilder();

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		final EventBAnimatorPart model = animator.getModel();
		for (State s : explored.states) {
			for (Operation op : s.isInitialized() ? s.getEnabledOperations() : java.util.List.<Operation>of()) {
				final EventBAnimatorPart.Event event = model.events.get(op.getName());
				final State to = animator.getState(op.getDestination());
				for (String v : model.variables) {
					if (event != null && !event.actions.containsKey(v)
							&& !java.util.Objects.equals(s.getRawValues().get(v), to.getRawValues().get(v))) {
						results.append(op).append(" changes ").append(v).append('\n');
					}
				}
			}
		}
		result = results.length() > 0 ? ResultType.VIOLATION_FOUND
				: explored.interrupted ? ResultType.INTERRUPTED : ResultType.NO_VIOLATION_FOUND;
	}

	public ResultType getResult() {
		return result;
	}

	public String getResultsString() {
		return results.toString();
	}
}
