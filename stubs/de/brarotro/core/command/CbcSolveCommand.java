/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/**
 * Solves a formula for its free identifiers in a state, by trying the integers from MININT to
 * MAXINT, the booleans and the elements of the carrier sets for each of them.
 */
public final class CbcSolveCommand {
	public enum Outcome {
		SOLUTION, NO_SOLUTION, UNKNOWN, ERROR
	}

	private static final long MAX_CANDIDATES = 1_000_000;

	private final String solver;
	private Outcome outcome;
	private final Map<String, String> solution = new LinkedHashMap<>();
	private String reason;
	private long milliseconds;

	private CbcSolveCommand(final String solver) {
		this.solver = solver;
	}

	public static CbcSolveCommand solve(final Animator animator, final String solver, final String stateId,
			final PrologTerm predicate) throws ProBException {
		final CbcSolveCommand cmd = new CbcSolveCommand(solver);
		final long start = System.currentTimeMillis();
		final EventBAnimatorPart.OpenFormula formula = (EventBAnimatorPart.OpenFormula) predicate.tree;
		final State state = animator.requireState(stateId);
		final List<Object> candidates = new ArrayList<>();
		for (long i = animator.intPreference("MININT"); i <= animator.intPreference("MAXINT"); i++) {
			candidates.add(i);
		}
		candidates.add(Boolean.TRUE);
		candidates.add(Boolean.FALSE);
		for (Object value : animator.getModel().statics.values()) {
			if (!(value instanceof Set)) {
				candidates.add(value);
			}
		}
		final List<String> free = formula.getFreeIdentifiers();
		if (Math.pow(candidates.size(), free.size()) > MAX_CANDIDATES) {
			cmd.outcome = Outcome.UNKNOWN;
			cmd.reason = "too many values to try for " + String.join(", ", free);
		} else {
			final Map<String, Object> env = animator.getModel().environment(state);
			final boolean found = cmd.search(animator, formula, free, 0, candidates, env);
			if (cmd.outcome == null) {
				cmd.outcome = found ? Outcome.SOLUTION
						: animator.isInterrupted() ? Outcome.UNKNOWN : Outcome.NO_SOLUTION;
			}
			if (cmd.outcome == Outcome.NO_SOLUTION && !free.isEmpty()) {
				cmd.outcome = Outcome.UNKNOWN;
				cmd.reason = "no solution with values from " + animator.intPreference("MININT") + " to "
						+ animator.intPreference("MAXINT");
			}
		}
		cmd.milliseconds = System.currentTimeMillis() - start;
		return cmd;
	}

	private boolean search(final Animator animator, final EventBAnimatorPart.OpenFormula formula,
			final List<String> free, final int i, final List<Object> candidates, final Map<String, Object> env) {
		if (animator.isInterrupted()) {
			return false;
		}
		if (i < free.size()) {
			for (Object value : candidates) {
				env.put(free.get(i), value);
				if (search(animator, formula, free, i + 1, candidates, env)) {
					solution.put(free.get(i), Formula.text(value));
					return true;
				}
			}
			env.remove(free.get(i));
			return false;
		}
		try {
			final Object value = formula.getFormula().eval(env);
			if (formula.isPredicate()) {
				return Boolean.TRUE.equals(value);
			}
			solution.put(formula.getResultIdentifier(), Formula.text(value));
			return true;
		} catch (Formula.EvalError e) {
			if (free.isEmpty()) {
				outcome = Outcome.ERROR;
				reason = e.getMessage();
			}
			return false;
		}
	}

	public Outcome getOutcome() {
		return outcome;
	}

	public Map<String, String> getSolution() {
		return solution;
	}

	public String getReason() {
		return reason;
	}

	public String getSolver() {
		return solver;
	}

	public long getMilliseconds() {
		return milliseconds;
	}
}
