/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** Breadth-first model checking of the reachable states, in calls of limited time. */
public final class ModelCheckingCommand {

	public enum Result {
		ok(true), ok_not_all_nodes_considered(true), deadlock(true), invariant_violation(true),
		assertion_violation(true), not_yet_finished(false), state_error(true), well_definedness_error(true),
		full_coverage(true), general_error(true);

		private final boolean abort;

		Result(final boolean abort) {
			this.abort = abort;
		}

		/** Whether checking ended, with or without an error. */
		public boolean isAbort() {
			return abort;
		}
	}

	/** The search of the loaded model: states seen, states still to process. */
	private static Object searched;
	private static final Set<String> seen = new HashSet<>();
	private static final ArrayDeque<State> open = new ArrayDeque<>();
	private static final Set<String> processed = new HashSet<>();
	private static boolean incomplete;

	private ModelCheckingCommand() {
	}

	public static ModelCheckingResult<Result> modelcheck(final Animator animator, final int ms,
			final List<String> options) throws ProBException {
		return modelcheck(animator, Integer.MAX_VALUE, ms, options);
	}

	public static synchronized ModelCheckingResult<Result> modelcheck(final Animator animator, final int limit,
			final int ms, final List<String> options) throws ProBException {
		if (searched != animator.getModel() || options.contains(ModelCheckingSearchOption.inspect_existing_nodes
				.name()) && open.isEmpty()) {
			searched = animator.getModel();
			seen.clear();
			open.clear();
			processed.clear();
			incomplete = false;
			open.add(animator.requireState("root"));
			seen.add("root");
		}
		final long end = System.currentTimeMillis() + ms;
		int count = 0;
		Result result = null;
		while (result == null && !open.isEmpty() && count < limit && System.currentTimeMillis() < end
				&& !animator.isInterrupted()) {
			final State state = open.poll();
			processed.add(state.getId());
			count++;
			result = check(animator, state, options);
			if (result != null) {
				animator.setErrorState(state);
				break;
			}
			incomplete |= state.isMaxOperationReached() || state.isTimeoutOccured();
			for (Operation op : state.getEnabledOperations()) {
				if (seen.add(op.getDestination())) {
					open.add(animator.getState(op.getDestination()));
				}
			}
		}
		if (result == null) {
			result = !open.isEmpty() ? Result.not_yet_finished
					: incomplete ? Result.ok_not_all_nodes_considered : Result.ok;
		}
		int transitions = 0;
		for (State s : animator.getStates()) {
			transitions += s.getComputedOperations() == null ? 0 : s.getComputedOperations().size();
		}
		return new ModelCheckingResult<>(result, seen.size(), transitions, processed.size(), count);
	}

	private static Result check(final Animator animator, final State state, final List<String> options)
			throws ProBException {
		if (state.hasStateBasedErrors()) {
			return Result.state_error;
		}
		if (options.contains(ModelCheckingSearchOption.find_invariant_violations.name())
				&& state.isInvariantViolated()) {
			return Result.invariant_violation;
		}
		if (options.contains(ModelCheckingSearchOption.find_assertion_violations.name()) && state.isInitialized()) {
			for (Formula theorem : animator.getModel().invariantTheorems) {
				if (!Boolean.TRUE.equals(animator.evaluate(state, theorem))) {
					return Result.assertion_violation;
				}
			}
		}
		if (options.contains(ModelCheckingSearchOption.find_deadlocks.name())
				&& state.getEnabledOperations().isEmpty()) {
			return Result.deadlock;
		}
		return null;
	}

	/** How many states the call processed, at most its limit. */
	public static int statesCheckedInCall(final ModelCheckingResult<Result> result, final int limit) {
		return Math.min(result.processedInCall, limit);
	}
}
