/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;

/** Looks for a state whose constants satisfy the axioms but not the context theorems. */
public final class ConstraintBasedAssertionCheckCommand implements Command {
	public enum ResultType {
		COUNTER_EXAMPLE, NO_COUNTER_EXAMPLE_FOUND, NO_COUNTER_EXAMPLE_EXISTS, INTERRUPTED
	}

	private ResultType result;
	private Operation counterExample;

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		final EventBAnimatorPart model = animator.getModel();
		counterExample = explored.find(s -> !s.isInitialized() && !s.getRawValues().isEmpty() && ExploredStates.holds(animator, s, model.axioms) && !ExploredStates.holds(animator, s, model.contextTheorems));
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
