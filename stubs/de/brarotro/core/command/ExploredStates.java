/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/**
 * What the constraint-based checks search instead of a solver: the states reachable from the root,
 * up to a bound. Whether all of them were seen tells "none exists" from "none found".
 */
final class ExploredStates {
	static final int BOUND = 2000;
	final List<State> states = new ArrayList<>();
	final boolean complete;
	final boolean interrupted;

	ExploredStates(final Animator animator) throws ProBException {
		final List<State> found = animator.explore(BOUND);
		complete = found.isEmpty() || found.get(found.size() - 1) != null;
		interrupted = animator.isInterrupted();
		for (State s : found) {
			if (s != null) {
				states.add(s);
			}
		}
	}

	/** An operation from the root to the first explored state that passes the test, or null. */
	Operation find(final Predicate<State> test) {
		for (State s : states) {
			if (test.test(s)) {
				return jumpTo(s);
			}
		}
		return null;
	}

	/** An operation that leads from the root straight to the state found. */
	static Operation jumpTo(final State state) {
		return new Operation("$find_state", List.of(), "root", state.getId());
	}

	static boolean holds(final Animator animator, final State state, final List<Formula> predicates) {
		for (Formula p : predicates) {
			try {
				if (!Boolean.TRUE.equals(animator.evaluate(state, p))) {
					return false;
				}
			} catch (ProBException e) {
				return false;
			}
		}
		return true;
	}
}
