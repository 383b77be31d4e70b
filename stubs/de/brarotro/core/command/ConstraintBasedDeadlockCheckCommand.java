/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** Looks for a state that satisfies the invariant and the predicate and enables no event. */
public final class ConstraintBasedDeadlockCheckCommand implements Command {
	public enum ResultType {
		DEADLOCK_FOUND, NO_DEADLOCK, INTERRUPTED, ERROR
	}

	private final PrologTerm predicate;
	private ResultType result;
	private Operation deadlockOperation;

	public ConstraintBasedDeadlockCheckCommand(final PrologTerm predicate) {
		this.predicate = predicate;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		final List<de.brarotro.core.Formula> condition = new ArrayList<>();
		if (predicate != null) {
			condition.add(Command.formulaOf(predicate));
		}
		deadlockOperation = explored.find(s -> animator.invariantHolds(s) && s.getEnabledOperations().isEmpty()
				&& ExploredStates.holds(animator, s, condition));
		result = deadlockOperation != null ? ResultType.DEADLOCK_FOUND
				: explored.interrupted ? ResultType.INTERRUPTED : ResultType.NO_DEADLOCK;
	}

	public ResultType getResult() {
		return result;
	}

	public Operation getDeadlockOperation() {
		return deadlockOperation;
	}
}
