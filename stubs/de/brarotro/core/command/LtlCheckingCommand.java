/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.be4.ltl.core.parser.LtlParser.Node;
import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/**
 * Checks an LTL formula on the paths from the initialised states: every lasso (a path that runs
 * into a loop, or ends in a deadlock that repeats its last state) is tried, up to a bound.
 */
public final class LtlCheckingCommand {
	public enum StartMode {
		init
	}

	public enum Status {
		ok, counterexample, incomplete, nostart, typeerror
	}

	private static final int MAX_LASSOS = 200_000;

	/** The outcome, and for a counter-example its path and the index its loop returns to. */
	public static final class Result {
		private final Status status;
		private final String formula;
		private final List<Operation> path;
		private final int loopEntry;

		Result(final Status status, final String formula, final List<Operation> path, final int loopEntry) {
			this.status = status;
			this.formula = formula;
			this.path = path;
			this.loopEntry = loopEntry;
		}

		public Status getStatus() {
			return status;
		}

		/** Checking ended; this stand-in ends in one call. */
		public boolean isAbort() {
			return true;
		}

		public String getFormula() {
			return formula;
		}

		/** The operations from the root to the last state of the counter-example. */
		public List<Operation> getPath() {
			return path;
		}

		/** The index in the path of the state the loop returns to; -1 for a deadlock. */
		public int getLoopEntry() {
			return loopEntry;
		}
	}

	private final Animator animator;
	private final Node formula;
	private int lassos;
	private final List<State> states = new ArrayList<>();
	private final List<Operation> ops = new ArrayList<>();

	private LtlCheckingCommand(final Animator animator, final Node formula) {
		this.animator = animator;
		this.formula = formula;
	}

	/** @param max unused: the stand-in bounds the search itself */
	public static Result modelCheck(final Animator animator, final PrologTerm term, final int max,
			final StartMode mode) throws ProBException {
		final LtlCheckingCommand check = new LtlCheckingCommand(animator, (Node) term.tree);
		final List<Operation> prefix = new ArrayList<>();
		State start = animator.requireState("root");
		while (!start.isInitialized()) {
			if (start.getEnabledOperations().isEmpty()) {
				return new Result(Status.nostart, term.text, prefix, -1);
			}
			final Operation op = start.getEnabledOperations().get(0);
			prefix.add(op);
			start = animator.getState(op.getDestination());
		}
		try {
			if (check.search(start)) {
				final List<Operation> path = new ArrayList<>(prefix);
				path.addAll(check.ops);
				final int loop = check.loop < 0 ? -1 : prefix.size() + check.loop;
				return new Result(Status.counterexample, term.text, path, loop);
			}
		} catch (Formula.EvalError e) {
			return new Result(Status.typeerror, term.text, prefix, -1);
		}
		return new Result(check.lassos >= MAX_LASSOS || animator.isInterrupted() || check.cut ? Status.incomplete
				: Status.ok, term.text, prefix, -1);
	}

	private int loop;
	private boolean cut;

	/** Whether a lasso from this state violates the formula; it is left in states and ops. */
	private boolean search(final State state) {
		if (lassos >= MAX_LASSOS || animator.isInterrupted()) {
			return false;
		}
		states.add(state);
		cut |= state.isMaxOperationReached() || state.isTimeoutOccured();
		final List<Operation> enabled = state.getEnabledOperations();
		if (enabled.isEmpty()) {
			lassos++;
			loop = -1;
			if (!holds(formula, 0, states.size() - 1)) {
				return true;
			}
		}
		for (Operation op : enabled) {
			ops.add(op);
			final State next = animator.getState(op.getDestination());
			final int j = states.indexOf(next);
			if (j >= 0) {
				lassos++;
				loop = j;
				if (!holds(formula, 0, j)) {
					return true;
				}
			} else if (search(next)) {
				return true;
			}
			ops.remove(ops.size() - 1);
		}
		states.remove(states.size() - 1);
		return false;
	}

	private int next(final int i, final int entry) {
		return i + 1 < states.size() ? i + 1 : entry;
	}

	/** Whether the formula holds at position i of the lasso whose last state returns to entry. */
	private boolean holds(final Node f, final int i, final int entry) {
		switch (f.op) {
		case "true":
			return true;
		case "false":
			return false;
		case "{}":
			return Boolean.TRUE.equals(f.predicate.eval(valuesAt(i)));
		case "[]":
			return i < ops.size() && (i + 1 < states.size() || entry >= 0) && ops.get(i).getName().equals(f.text);
		case "not":
			return !holds(f.args[0], i, entry);
		case "&":
			return holds(f.args[0], i, entry) && holds(f.args[1], i, entry);
		case "or":
			return holds(f.args[0], i, entry) || holds(f.args[1], i, entry);
		case "=>":
			return !holds(f.args[0], i, entry) || holds(f.args[1], i, entry);
		case "X":
			return holds(f.args[0], next(i, entry < 0 ? states.size() - 1 : entry), entry);
		default:
			// G and F: the positions from i on are i..end and, through the loop, entry..end
			final boolean always = "G".equals(f.op);
			final int from = entry < 0 ? i : Math.min(i, entry);
			for (int k = from; k < states.size(); k++) {
				if ((k >= i || entry >= 0 && k >= entry) && holds(f.args[0], k, entry) != always) {
					return !always;
				}
			}
			return always;
		}
	}

	private java.util.Map<String, Object> valuesAt(final int i) {
		try {
			return animator.getModel().environment(states.get(i));
		} catch (ProBException e) {
			throw new Formula.EvalError(e.getMessage());
		}
	}
}
