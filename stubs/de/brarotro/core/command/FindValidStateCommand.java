/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** Looks for a state that satisfies the invariant and the predicate. */
public final class FindValidStateCommand implements Command {
	public enum ResultType {
		STATE_FOUND, NO_STATE_FOUND, INTERRUPTED, ERROR
	}

	private final PrologTerm predicate;
	private ResultType result;
	private Operation operation;

	public FindValidStateCommand(final PrologTerm predicate) {
		this.predicate = predicate;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		final List<Formula> condition = List.of(Command.formulaOf(predicate));
		operation = explored.find(s -> animator.invariantHolds(s) && ExploredStates.holds(animator, s, condition));
		result = operation != null ? ResultType.STATE_FOUND
				: explored.interrupted ? ResultType.INTERRUPTED : ResultType.NO_STATE_FOUND;
	}

	public ResultType getResult() {
		return result;
	}

	public Operation getOperation() {
		return operation;
	}
}
