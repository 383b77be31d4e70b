/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;

/** Looks for a state satisfying the invariant but not the invariant theorems. */
public final class ConstraintBasedDynamicAssertionCheckCommand implements Command {
	public enum ResultType {
		COUNTER_EXAMPLE, NO_COUNTER_EXAMPLE_FOUND, NO_COUNTER_EXAMPLE_EXISTS, INTERRUPTED
	}

	private ResultType result;
	private Operation counterExample;

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		final EventBAnimatorPart model = animator.getModel();
		counterExample = explored.find(s -> animator.invariantHolds(s) && !ExploredStates.holds(animator, s, model.invariantTheorems));
		result = counterExample != null ? ResultType.COUNTER_EXAMPLE
				: explored.interrupted ? ResultType.INTERRUPTED
				: explored.complete ? ResultType.NO_COUNTER_EXAMPLE_EXISTS : ResultType.NO_COUNTER_EXAMPLE_FOUND;
	}

	public ResultType getResult() {
		return result;
	}

	public Operation getCounterExampleOperation() {
		return counterExample;
	}
}
