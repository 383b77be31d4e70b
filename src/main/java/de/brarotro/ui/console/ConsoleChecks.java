/*
 * Runs ProB's constraint-based checks and LTL model checking for console commands, and turns each
 * outcome into a console Result of kind TRUE, FALSE, UNKNOWN, ERROR or VALUE. The cbc method
 * splits its argument into a check name and the rest, then dispatches to one private method per
 * check. Each of those methods runs a command on the animator and, when it finds a state, calls
 * show, which rewinds the history and replays that state's operations. LTL formulas that parse are
 * saved with the animated model on the UI thread, and later read back by savedLtlFormulas for
 * listing. LTL counter-examples are handed to the LTL Counter-Example view, also on the UI thread.
 */
package de.brarotro.ui.console;

import de.be4.ltl.core.parser.LtlParseException;
import de.be4.ltl.core.parser.LtlParser;
import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.command.ConstraintBasedAssertionCheckCommand;
import de.brarotro.core.command.ConstraintBasedDeadlockCheckCommand;
import de.brarotro.core.command.ConstraintBasedDynamicAssertionCheckCommand;
import de.brarotro.core.command.ConstraintBasedInvariantCheckCommand;
import de.brarotro.core.command.ConstraintBasedInvariantCheckCommand.InvariantCheckCounterExample;
import de.brarotro.core.command.ConstraintBasedRefinementCheckCommand;
import de.brarotro.core.command.ExecuteOperationCommand;
import de.brarotro.core.command.FindValidStateCommand;
import de.brarotro.core.command.LtlCheckingCommand;
import de.brarotro.core.domainobjects.MachineDescription;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.ltl.CounterExample;
import de.brarotro.exceptions.ProBException;
import de.brarotro.logging.Logger;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.parserbase.ProBParserBaseAdapter;
import de.brarotro.prolog.term.PrologTerm;
import de.brarotro.ui.console.ConsoleEvaluator.Kind;
import de.brarotro.ui.console.ConsoleEvaluator.Result;
import de.brarotro.ui.ltl.CounterExampleViewPart;
import de.brarotro.ui.ltl.LtlErrors;
import de.brarotro.ui.settings.ModelSettings;
import de.brarotro.unicode.UnicodeTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eventb.core.IEventBRoot;

/**
 * Console bindings of the constraint based checks and of LTL model checking.
 * Each check runs on the current animator and, when it finds a
 * counter-example, shows it by executing its operations, i.e. the current
 * state becomes the counter-example's last state.
 */
final class ConsoleChecks {

	/**
	 * The check name and what is returned. :cbc without arguments lists them.
	 */
	static final Map<String, String> CBC_CHECKS = new LinkedHashMap<>();
	static {
		// Insertion order of this LinkedHashMap is the order in which describeChecks lists the
		// checks; each key must match a case label in cbc to be reachable.
		CBC_CHECKS.put("deadlock", "[PRED]  Deadlock Freedom: a deadlocking state satisfying the invariant (and PRED)");
		CBC_CHECKS.put("invariant", "[EVENT ...]  Invariant Preservation: an event (by default each) violating the invariant");
		CBC_CHECKS.put("refinement", "Refinement Proof Obligations: an event violating its refinement POs");
		CBC_CHECKS.put("context-theorems", "Context Theorems: a state satisfying the axioms but not all theorems");
		CBC_CHECKS.put("invariant-theorems", "Invariant Theorems: a state satisfying the invariant but not all theorems");
		CBC_CHECKS.put("find-state", "[PRED]  Find State satisfying Predicate: a state satisfying the invariant and PRED");
	}

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private ConsoleChecks() {
	}

	/** :ltl FORMULA; without a formula, the saved formulas are listed. */
	static ConsoleEvaluator.Result ltl(final Animator animator, final String formula,
			final IProgressMonitor monitor) throws ProBException {
		// An empty formula is a request for the listing rather than an error, so no parsing or
		// checking happens.
		if (formula.isEmpty())
			return listLtlFormulas();
		final PrologTerm parsed;
		try {
			// The language-dependent part lets the LTL parser read the model's own expressions
			// inside the formula; "root" is passed as the second argument of generatePrologTerm.
			parsed = new LtlParser(animator.getLanguageDependendPart()).generatePrologTerm(formula, "root");
		} catch (final LtlParseException e) {
			return new Result(Kind.ERROR, LtlErrors.describe(animator, formula, e, true));
		}
		// Saving comes after parsing, so only formulas that parse are stored, and it comes before
		// checking, so a formula is stored whatever the check's outcome.
		saveLtlFormula(formula);
		// repeat until ProB aborts the check or the user cancels
		LtlCheckingCommand.Result result;
		// Each pass calls modelCheck again with the same parsed term; with a null monitor only an
		// abort reported by the result ends the loop.
		do {
			result = LtlCheckingCommand.modelCheck(animator, parsed, -1, LtlCheckingCommand.StartMode.init);
		} while (!result.isAbort() && (monitor == null || !monitor.isCanceled()));
		// The status of the last pass decides the reply; an incomplete status is reported as a
		// cancellation only if the monitor was cancelled, otherwise as limited by the animation
		// settings.
		switch (result.getStatus()) {
		case incomplete:
			return new Result(Kind.UNKNOWN, monitor != null && monitor.isCanceled()
					? "Cancelled: no counter-example found so far."
					: "No counter-example found, but not all states were visited (due to the animation settings).");
		case ok:
			return new Result(Kind.TRUE, "The LTL formula holds: no counter-example, all states were visited.");
		case counterexample:
			showCounterExample(result);
			return new Result(Kind.FALSE,
					"Counter-example found: the LTL formula does not hold. It is shown in the LTL Counter-Example view.");
		case nostart:
			return new Result(Kind.UNKNOWN, "No initialised state to start from: ProB could not initialise "
					+ "the machine. Try to animate the model first.");
		case typeerror:
			return new Result(Kind.ERROR, "Type error in the LTL formula.");
		default:
			return new Result(Kind.ERROR, "Unexpected LTL result: " + result.getStatus());
		}
	}

	/**
	 * Remember the (successfully parsed) formula with the animated model, so
	 * that Tab completion after :ltl finds it again. The saving is deferred to
	 * the UI thread.
	 */
	private static void saveLtlFormula(final String formula) {
		// asyncExec queues the work on the SWT UI thread and returns at once, so the formula may
		// be stored after ltl has already returned its result.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				final IEventBRoot model = ModelSettings.animatedModel();
				// With no animated model there is nowhere to store the formula, and it is silently
				// dropped.
				if (model == null) {
					return;
				}
				try {
					ModelSettings.add(model, ModelSettings.Kind.LTL, formula, null);
				} catch (final CoreException e) {
					// A failed save is only logged, so it never turns a finished LTL check into an
					// error.
					Logger.info("Could not save the LTL formula: " + e.getMessage());
				}
			}
		});
	}

	/** The LTL formulas saved for the animated model, without duplicates. */
	static List<String> savedLtlFormulas() {
		final List<String> result = new ArrayList<>();
		final IEventBRoot model = ModelSettings.animatedModel();
		if (model == null) {
			return result;
		}
		final List<ModelSettings.SavedFormula> saved = ModelSettings.formulas(model, ModelSettings.Kind.LTL);
		// Walking backwards and skipping formulas already taken keeps the latest copy of each; for
		// a saved list [a, b, a] the result is [a, b].
		for (int i = saved.size() - 1; i >= 0; i--) { // most recent first
			if (!result.contains(saved.get(i).formula)) {
				result.add(saved.get(i).formula);
			}
		}
		return result;
	}

	private static Result listLtlFormulas() {
		final List<String> saved = savedLtlFormulas();
		// The usage line is always present; the saved formulas, or a note that there are none,
		// follow it on separate lines.
		final StringBuilder sb = new StringBuilder("Usage: :ltl FORMULA, e.g. :ltl G {x>0} or :ltl GF [inc]");
		if (!saved.isEmpty()) {
			sb.append("\nSaved LTL formulas (Tab after :ltl inserts them):");
			for (final String f : saved) {
				sb.append("\n  ").append(f);
			}
		} else {
			sb.append("\nNo LTL formulas saved for this model yet.");
		}
		return new Result(Kind.VALUE, sb.toString());
	}

	/** Show the counter-example in the LTL Counter-Example view, on the UI thread. */
	private static void showCounterExample(final LtlCheckingCommand.Result result) {
		// The CounterExample is built on the calling thread from the command result, and only the
		// finished object is passed to the UI runnable.
		final CounterExample counterExample = new CounterExample(result);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				final CounterExampleViewPart view = CounterExampleViewPart.showDefault();
				// A null view leaves the counter-example undisplayed, while ltl still reports
				// FALSE.
				if (view != null) {
					view.addCounterExample(counterExample);
				}
			}
		});
	}

	/** :cbc CHECK [ARGS...], with CHECK one of CBC_CHECKS. */
	static ConsoleEvaluator.Result cbc(final Animator animator, final String argument)
			throws ProBException {
		// An empty argument gives the usage text with the check list as a VALUE, not an error.
		if (argument.isEmpty()) {
			return new Result(Kind.VALUE, "Usage: :cbc CHECK, with CHECK:\n" + describeChecks());
		}
		// Only the first space separates the check name from its arguments; for "Invariant  inc
		// dec" the check is "invariant" and rest is "inc dec" after trimming.
		final int space = argument.indexOf(' ');
		// Only the check name is lower-cased, so predicates and event names keep their case.
		final String check = (space < 0 ? argument : argument.substring(0, space)).toLowerCase();
		final String rest = space < 0 ? "" : argument.substring(space + 1).trim();
		switch (check) {
		case "deadlock":
			return deadlock(animator, rest);
		case "invariant":
			return invariant(animator, rest);
		case "refinement":
			return refinement(animator);
		case "context-theorems":
			return contextTheorems(animator);
		case "invariant-theorems":
			return invariantTheorems(animator);
		case "find-state":
			return findState(animator, rest);
		default:
			return new Result(Kind.ERROR, "Unknown check " + check + ", available:\n" + describeChecks());
		}
	}

	static String describeChecks() {
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, String> e : CBC_CHECKS.entrySet()) {
			sb.append("  ").append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		}
		// Each entry ends with a newline, and the regex drops only the final one, so an empty map
		// gives an empty string.
		return sb.toString().replaceFirst("\n$", "");
	}

	/** Parse an optional predicate of a check; an empty predicate gives null. */
	private static PrologTerm parsePredicate(final Animator animator, final String predicate)
			throws ProBParseException {
		// Callers treat null as "no extra predicate": deadlock passes it to its command and uses
		// it to word its message.
		if (predicate.isEmpty()) {
			return null;
		}
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		// The second argument of parsePredicate is false; parse errors surface as
		// ProBParseException, which the callers turn into ERROR results.
		return new ProBParserBaseAdapter(ldp).parsePredicate(predicate, false);
	}

	/** Execute the operations of a counter-example/state found by a check, from the start of the history. */
	private static void show(final Animator animator, final Operation... steps) throws ProBException {
		// Found operations are replayed from the start of the history, so rewinding to position 0
		// first makes the last executed operation land on the found state whatever state was
		// current before.
		animator.getHistory().gotoPos(0);
		for (final Operation op : steps) {
			ExecuteOperationCommand.executeOperation(animator, op);
		}
	}

	private static String stateNote(final Animator animator) {
		// Gives an empty string when there is no current state, so messages then simply omit the
		// state id.
		return animator.getCurrentState() == null ? "" : " (state " + animator.getCurrentState().getId() + ")";
	}

	private static Result deadlock(final Animator animator, final String predicate)
			throws ProBException {
		final PrologTerm pred;
		try {
			// Parsing happens before the command is built, so a bad predicate returns an ERROR
			// without running any check.
			pred = parsePredicate(animator, predicate);
		} catch (final ProBParseException e) {
			return new Result(Kind.ERROR, e.getMessage());
		}
		final ConstraintBasedDeadlockCheckCommand command = new ConstraintBasedDeadlockCheckCommand(pred);
		animator.execute(command);
		// A missing result is reported as an error before the switch, which would otherwise fail
		// on null.
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case DEADLOCK_FOUND:
			// After show, stateNote reads the id of the deadlocking state that has just become
			// current.
			show(animator, command.getDeadlockOperation());
			return new Result(Kind.FALSE, "Deadlock found: a deadlocking state satisfying the invariant, now the "
					+ "current state" + stateNote(animator) + ". It may not be reachable from the initialisation.");
		case NO_DEADLOCK:
			return new Result(Kind.TRUE, "No deadlock: no deadlocking state satisfies the invariant"
					+ (pred == null ? "" : " and the predicate") + " (for the current sizes of deferred sets).");
		case INTERRUPTED:
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		default:
			// Any result other than the three named cases, including any case added to the enum
			// later, is reported with this error text.
			return new Result(Kind.ERROR, "An error occurred while type checking the predicate.");
		}
	}

	private static Result invariant(final Animator animator, final String eventNames)
			throws ProBException {
		final Collection<String> events;
		if (eventNames.isEmpty()) {
			events = null; // null checks each event
		} else {
			// Event names may be separated by spaces, commas or both; "inc, dec,,reset" splits
			// into inc, dec and reset.
			events = new ArrayList<>(Arrays.asList(eventNames.split("[\\s,]+")));
			final MachineDescription md = animator.getMachineDescription();
			// Without a machine description the names are passed on unchecked and only ProB can
			// reject them.
			if (md != null) {
				final List<String> unknown = new ArrayList<>(events);
				// Whatever remains after removing the known names is unknown; the error lists
				// those names and every known event.
				unknown.removeAll(md.getEventNames());
				if (!unknown.isEmpty())
					return new Result(Kind.ERROR, "Unknown event(s): " + String.join(", ", unknown)
							+ "; events: " + String.join(", ", md.getEventNames()));
			}
		}
		final ConstraintBasedInvariantCheckCommand command = new ConstraintBasedInvariantCheckCommand(events);
		animator.execute(command);
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case VIOLATION_FOUND:
			// One event can violate the invariant in several counter-examples, so names are
			// collected once each, in the order the counter-examples come.
			final List<String> violating = new ArrayList<>();
			for (final InvariantCheckCounterExample c : command.getCounterExamples()) {
				if (!violating.contains(c.getEventName()))
					violating.add(c.getEventName());
			}
			// Only the first counter-example is replayed; its two steps run in order, and the
			// state after step two is the one that violates the invariant.
			final InvariantCheckCounterExample first = command.getCounterExamples().iterator().next();
			show(animator, first.getStep1(), first.getStep2());
			return new Result(Kind.FALSE, "Invariant violation found, by: " + String.join(", ", violating)
					+ ".\nThe first one is shown in the history: " + first.getEventName()
					+ " leads to the current state" + stateNote(animator) + ", which violates the invariant.");
		case NO_VIOLATION_FOUND:
			return new Result(Kind.TRUE, "No invariant violation found"
					+ (events == null ? "." : " for " + String.join(", ", events) + "."));
		default:
			// Every other result, whatever its cause, is reported as interrupted.
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		}
	}

	private static Result refinement(final Animator animator) throws ProBException {
		final ConstraintBasedRefinementCheckCommand command = new ConstraintBasedRefinementCheckCommand();
		animator.execute(command);
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case VIOLATION_FOUND:
			// No state is replayed here; the result text is converted to Unicode and shown as it
			// is.
			return new Result(Kind.FALSE, "Refinement violation found:\n"
					+ UnicodeTranslator.toUnicode(command.getResultsString()));
		case NO_VIOLATION_FOUND:
			return new Result(Kind.TRUE, "No refinement violation found.");
		default:
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		}
	}

	private static Result contextTheorems(final Animator animator) throws ProBException {
		final ConstraintBasedAssertionCheckCommand command = new ConstraintBasedAssertionCheckCommand();
		animator.execute(command);
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case COUNTER_EXAMPLE:
			show(animator, command.getCounterExampleOperation());
			return new Result(Kind.FALSE, "Counter-example found: a state satisfying the axioms but not all "
					+ "context theorems, now the current state" + stateNote(animator) + ".");
		// Not finding a counter-example is UNKNOWN, not TRUE: only the result that says none
		// exists proves the context theorems.
		case NO_COUNTER_EXAMPLE_FOUND:
			return new Result(Kind.UNKNOWN, "No counter-example to the context theorems was found, but "
					+ "one may exist.");
		case NO_COUNTER_EXAMPLE_EXISTS:
			return new Result(Kind.TRUE, "No counter-example to the context theorems exists "
					+ "(for the current sizes of deferred sets).");
		default:
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		}
	}

	private static Result invariantTheorems(final Animator animator)
			throws ProBException {
		final ConstraintBasedDynamicAssertionCheckCommand command =
				new ConstraintBasedDynamicAssertionCheckCommand();
		animator.execute(command);
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case COUNTER_EXAMPLE:
			// As with the invariant check, the found state is replayed from the history start, so
			// it need not be reachable from the initialisation.
			show(animator, command.getCounterExampleOperation());
			return new Result(Kind.FALSE, "Counter-example found: a state satisfying the invariant but not all "
					+ "invariant theorems, now the current state" + stateNote(animator)
					+ ". It may not be reachable from the initialisation.");
		// The same difference as for context theorems: "not found" is UNKNOWN and only "none
		// exists" gives TRUE.
		case NO_COUNTER_EXAMPLE_FOUND:
			return new Result(Kind.UNKNOWN, "No counter-example to the invariant theorems was found, but "
					+ "one may exist.");
		case NO_COUNTER_EXAMPLE_EXISTS:
			return new Result(Kind.TRUE, "No counter-example to the invariant theorems exists "
					+ "(for the current sizes of deferred sets).");
		default:
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		}
	}

	private static Result findState(final Animator animator, final String predicate)
			throws ProBException {
		final PrologTerm pred;
		try {
			// An empty predicate becomes "1=1", which holds in every state, so the command always
			// gets a parsed term and then looks for any state satisfying the invariant.
			pred = parsePredicate(animator, predicate.isEmpty() ? "1=1" : predicate);
		} catch (final ProBParseException e) {
			return new Result(Kind.ERROR, e.getMessage());
		}
		final FindValidStateCommand command = new FindValidStateCommand(pred);
		animator.execute(command);
		if (command.getResult() == null) {
			return new Result(Kind.ERROR, "ProB did not return a result.");
		}
		switch (command.getResult()) {
		case STATE_FOUND:
			// Here finding a state is the success case, so STATE_FOUND is TRUE and NO_STATE_FOUND
			// is FALSE, the reverse of the violation checks.
			show(animator, command.getOperation());
			return new Result(Kind.TRUE, "Found a state satisfying the invariant and the predicate, now the "
					+ "current state" + stateNote(animator) + ".");
		case NO_STATE_FOUND:
			return new Result(Kind.FALSE, "No state satisfying both the invariant and the predicate was found.");
		case INTERRUPTED:
			return new Result(Kind.UNKNOWN, "Interrupted (by the user or a time-out).");
		default:
			// As in deadlock, every result not named above falls through to the type-checking
			// error message.
			return new Result(Kind.ERROR, "An error occurred while type checking the predicate.");
		}
	}
}
