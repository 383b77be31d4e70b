package de.brarotro.ui.console;

import de.brarotro.core.Animator;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.command.CbcSolveCommand;
import de.brarotro.core.command.ComputeCoverageCommand;
import de.brarotro.core.command.EvaluationGetValuesCommand;
import de.brarotro.core.command.EvaluationInsertFormulaCommand;
import de.brarotro.core.command.ExecuteRandomStepsCommand;
import de.brarotro.core.command.GetCurrentPreferencesCommand;
import de.brarotro.core.command.GetPreferencesCommand;
import de.brarotro.core.command.GetTraceCommand;
import de.brarotro.core.command.GetVersionCommand;
import de.brarotro.core.command.ModelCheckingCommand;
import de.brarotro.core.command.ModelCheckingResult;
import de.brarotro.core.command.ModelCheckingSearchOption;
import de.brarotro.core.command.ReplayTraceCommand;
import de.brarotro.core.domainobjects.EvaluationElement;
import de.brarotro.core.domainobjects.History;
import de.brarotro.core.domainobjects.HistoryItem;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.ProBPreference;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.domainobjects.Variable;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.parserbase.ProBParserBaseAdapter;
import de.brarotro.prolog.term.PrologTerm;
import de.brarotro.ui.stateview.StateViewPart;
import de.brarotro.unicode.UnicodeTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Evaluates the text entered into the Event-B Console.
 * <p>
 * Predicates and expressions are evaluated against the current state using
 * {@link EvaluationInsertFormulaCommand} and {@link EvaluationGetValuesCommand}
 * or, for Event-B formulas that can be solved, by the ProB solver. The
 * inserted evaluation elements are cached per input text and cleared by
 * {@link #reset()}.
 * <p>
 * Commands are distinguished from formulas by a leading colon:
 * <ul>
 * <li><code>:type E</code> &ndash; the type(s) of the expression <code>E</code> in Event-B</li>
 * <li><code>:state</code> &ndash; the current state (variables, enabled events)</li>
 * <li><code>:animate [N]</code> &ndash; execute up to <code>N</code> (default 1) random steps</li>
 * <li><code>:back [N]</code> / <code>:forward [N]</code> &ndash; undo / redo up to
 * <code>N</code> (default 1) steps along the history</li>
 * <li><code>:mc [N]</code> (or <code>:model-check [N]</code>) &ndash; model check,
 * up to <code>N</code> states if given</li>
 * <li><code>:reload</code> &ndash; re-load the animated model into ProB</li>
 * <li><code>:states</code> &ndash; statistics about the state space</li>
 * <li><code>:prefs [S]</code> &ndash; the preferences (optionally those containing <code>S</code>)</li>
 * <li><code>:ltl [F]</code> / <code>:cbc CHECK</code> &ndash; LTL and constraint-based checks</li>
 * <li><code>:version</code> &ndash; version information (ProB, Prolog, plug-ins, Java)</li>
 * <li><code>:prob E</code>, <code>:kodkod E</code>, <code>:smt E</code>,
 * <code>:cdclt E</code>, <code>:sat E</code>, <code>:satz3 E</code>, <code>:z3 E</code>,
 * <code>:z3cns E</code>, <code>:z3axm E</code>, <code>:cvc4 E</code> &ndash; solve the
 * formula with the given solver</li>
 * </ul>
 * Other colon commands are reported as unknown.
 */
public class ConsoleEvaluator implements ILifecycleListener {

	/**
	 * The solvers available as colon commands, mapped to the solver names as
	 * passed to CbcSolveCommand.
	 */
	private static final Map<String, String> SOLVERS = createSolvers();

	/**
	 * Cached evaluation elements per trimmed input text. They are cleared by reset().
	 */
	private final Map<String, EvaluationElement> elements = new ConcurrentHashMap<>();
	/**
	 * Volatile so a change made on one thread is seen by evaluations running on another.
	 */
	private volatile boolean showSolveTime = true;

	private static Map<String, String> createSolvers() {
		// Insertion order fixes the order in which solverCommands lists the solvers.
		Map<String, String> solvers = new LinkedHashMap<>();
		solvers.put("prob", "PROB");
		solvers.put("kodkod", "KODKOD");
		solvers.put("smt", "SMT_SUPPORTED_INTERPRETER");
		solvers.put("cdclt", "CDCLT");
		solvers.put("sat", "SAT");
		solvers.put("satz3", "SATZ3");
		solvers.put("z3", "Z3");
		solvers.put("z3cns", "Z3CNS");
		solvers.put("z3axm", "Z3AXM");
		solvers.put("cvc4", "CVC4");
		return Collections.unmodifiableMap(solvers);
	}

	/**
	 * @param showSolveTime whether the results of the solver show the solver
	 *        and the time it needed
	 */
	public void setShowSolveTime(boolean showSolveTime) {
		this.showSolveTime = showSolveTime;
	}

	/**
	 * Clears the cached elements, so each formula is inserted again after a reset.
	 */
	@Override
	public void reset() {
		elements.clear();
	}

	/**
	 * The possible outcomes of {@link #evaluate(String)}.
	 */
	public enum Kind {
		/** A predicate that evaluated to TRUE. */
		TRUE,
		/** A predicate that evaluated to FALSE. */
		FALSE,
		/** A value or the result of a command. */
		VALUE,
		/** The input could not be evaluated (e.g. no model or no current state). */
		NOT_AVAILABLE,
		/** No definite answer. */
		UNKNOWN,
		/** The input could not be parsed or evaluated. */
		ERROR
	}

	/**
	 * The result of evaluating the text entered into the Console.
	 */
	public static final class Result {

		private final Kind kind;
		private final String text;

		public Result(final Kind kind, final String text) {
			this.kind = kind;
			this.text = text;
		}

		/** The outcome of the evaluation. */
		public Kind getKind() {
			return kind;
		}

		/** The text to be displayed in the Event-B Console. */
		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return kind + ": " + text;
		}
	}

	/**
	 * Evaluates the given input text.
	 * @see #evaluate(String, IProgressMonitor)
	 */
	public Result evaluate(final String input) throws ProBException {
		return evaluate(input, null);
	}

	/**
	 * Evaluates the given input text. Blocking: may execute Prolog code, so it
	 * should not be called in the UI thread.
	 * @param monitor the progress monitor of the evaluation (may be
	 *        <code>null</code>); model checking and animation stop if it is
	 *        cancelled
	 * @return the result for the Event-B Console to display, never
	 *         <code>null</code>
	 * @throws ProBException if ProB fails
	 */
	public Result evaluate(final String input, final IProgressMonitor monitor) throws ProBException {
		final String formula = input.trim();
		// Commands which work without a loaded model.
		final Animator animator = Animator.getAnimator();
		// These commands run before the model check so they also work with no model loaded.
		if (commandArgument(formula, "version") != null) {
			return describeVersion(animator);
		}
		if (commandArgument(formula, "reload") != null) {
			return reload(animator);
		}
		if (!animator.isMachineLoaded()) {
			return new Result(Kind.NOT_AVAILABLE, "No model is being animated.");
		}
		final String typeArgument = commandArgument(formula, "type");
		if (typeArgument != null) {
			return describeType(animator, typeArgument);
		} else if (commandArgument(formula, "states") != null) {
			return describeStateSpace(animator);
		}
		String mcArgument = commandArgument(formula, "mc");
		if (mcArgument == null) {
			mcArgument = commandArgument(formula, "model-check");
		}
		if (mcArgument != null) {
			return modelCheck(animator, mcArgument, monitor);
		}
		final String prefsArgument = commandArgument(formula, "prefs");
		if (prefsArgument != null) {
			return describePreferences(animator, prefsArgument);
		}
		final String ltlArgument = commandArgument(formula, "ltl");
		if (ltlArgument != null) {
			return ConsoleChecks.ltl(animator, ltlArgument, monitor);
		}
		final String cbcArgument = commandArgument(formula, "cbc");
		if (cbcArgument != null) {
			return ConsoleChecks.cbc(animator, cbcArgument);
		}
		// Commands which need a current state.
		final State state = animator.getCurrentState();
		if (state == null) {
			return new Result(Kind.NOT_AVAILABLE, "There is no current state.");
		}
		if (commandArgument(formula, "state") != null) {
			return describeState(state);
		}
		final String animateArgument = commandArgument(formula, "animate");
		if (animateArgument != null) {
			return animate(animator, animateArgument, monitor);
		}
		final String backArgument = commandArgument(formula, "back");
		if (backArgument != null) {
			return moveInHistory(animator, backArgument, -1);
		}
		final String forwardArgument = commandArgument(formula, "forward");
		if (forwardArgument != null) {
			return moveInHistory(animator, forwardArgument, 1);
		}
		// Every named command has been tried above, so any remaining marked input goes here.
		// Unknown names are reported by solveWith.
		if (isSolverCommand(formula)) {
			return solveWith(animator, state, formula);
		}
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		if (ldp == null) {
			return new Result(Kind.NOT_AVAILABLE, "Formulas cannot be parsed for this model.");
		}
		if (ldp instanceof EventBAnimatorPart) {
			final EventBAnimatorPart.OpenFormula open;
			try {
				open = ((EventBAnimatorPart) ldp).parseOpenFormula(formula);
			} catch (ProBParseException e) {
				return new Result(Kind.ERROR, e.getMessage());
			}
			// The branch is skipped only when there are no free identifiers, the state is not
			// initialised and the formula uses model identifiers. So Event-B formulas mostly go to
			// the solver, and the cached evaluation elements below serve the other languages and
			// that one case.
			if (!open.getFreeIdentifiers().isEmpty() || useSolver(open, state)) {
				return solve(animator, state, open, "PROB");
			}
		}
		// The cache is keyed by the trimmed input text, so re-entering the same text reuses the
		// inserted element until reset() clears the map.
		EvaluationElement element = elements.get(formula);
		if (element == null) {
			final PrologTerm parsed;
			try {
				parsed = parse(new ProBParserBaseAdapter(ldp), formula);
			} catch (ProBParseException e) {
				return new Result(Kind.ERROR, e.getMessage());
			}
			element = EvaluationInsertFormulaCommand.insertFormula(parsed);
			elements.put(formula, element);
		}
		final EvaluationGetValuesCommand cmd = new EvaluationGetValuesCommand(state.getId(), Collections.singleton(element));
		animator.execute(cmd);
		return toResult(cmd.getResult().get(element));
	}

	/**
	 * The predicate parse is tried first. If both parses fail, only the expression parse error is
	 * reported.
	 */
	private static PrologTerm parse(final ProBParserBaseAdapter parser, final String formula) throws ProBParseException {
		try {
			return parser.parsePredicate(formula, false);
		} catch (ProBParseException e) {
			try {
				return parser.parseExpression(formula, false);
			} catch (ProBParseException expressionError) {
				throw expressionError;
			}
		}
	}

	/**
	 * Returns the argument of a colon command, or <code>null</code> if the input
	 * is not that colon command.
	 */
	private static String commandArgument(final String input, final String command) {
		// A leading ':' or a leading '∈' both mark a command. Each is a single char, so
		// substring(1) drops exactly the marker.
		if (!isSolverCommand(input)) {
			return null;
		}
		final String rest = input.substring(1);
		if (!rest.startsWith(command)) {
			return null;
		}
		final String argument = rest.substring(command.length());
		// The command name must be followed by whitespace or nothing, so ":states" does not match
		// "state" and ":mcx" does not match "mc". The returned argument is trimmed and is the
		// empty string for a bare command.
		if (argument.isEmpty() || Character.isWhitespace(argument.charAt(0))) {
			return argument.trim();
		}
		return null;
	}

	/**
	 * Re-loads the animated model into ProB.
	 */
	private static Result reload(final Animator animator) throws ProBException {
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		final String name = ldp instanceof EventBAnimatorPart
				? ((EventBAnimatorPart) ldp).getRoot().getComponentName() : "the model";
		if (!StateViewPart.reloadModel()) {
			return new Result(Kind.NOT_AVAILABLE, "No model is being animated.");
		}
		return new Result(Kind.VALUE,
				"--- Reloaded " + name + ": the results above are for the previous version ---");
	}

	/**
	 * The time passed to each model checking call, in milliseconds.
	 */
	private static final int MC_CHUNK_MS = 500;

	/**
	 * The state limit used if no maximal number of states was given in the
	 * :mc colon command.
	 */
	private static final int MC_DEFAULT_MAX = 100_000;

	/**
	 * Model checks in repeated calls until ProB stops, the maximal number of
	 * states is reached or the progress monitor is cancelled.
	 * @param argument the empty string for no upper bound, or the maximal
	 *        number of states to check as text
	 */
	private static Result modelCheck(final Animator animator, final String argument, final IProgressMonitor monitor)
			throws ProBException {
		Integer max = null;
		if (!argument.isEmpty()) {
			try {
				max = Integer.valueOf(argument);
			} catch (NumberFormatException e) {
				max = 0;
			}
			// Text that is not a number, or that overflows an int, became 0, so every invalid
			// argument gets the same usage message.
			if (max < 1) {
				return new Result(Kind.ERROR, "Usage: :mc [N] (or :model-check [N]), "
						+ "with a maximum number of states N > 0");
			}
		}
		final List<String> options = new ArrayList<>();
		for (final ModelCheckingSearchOption option : ModelCheckingSearchOption.values()) {
			if (option.isEnabledByDefault()) {
				options.add(option.name());
			}
		}
		ModelCheckingResult<ModelCheckingCommand.Result> result = null;
		int checked = 0;
		boolean cancelled = false;
		final long start = System.currentTimeMillis();
		while (true) {
			// Cancellation is checked before each chunk of at most MC_CHUNK_MS, so it takes effect
			// within about one chunk.
			if (monitor != null && monitor.isCanceled()) {
				cancelled = true;
				break;
			}
			try {
				// Runs queued commands between chunks so other work is not blocked for the whole
				// run. An interrupt restores the flag and counts as cancelled.
				animator.letWaitingCommandsRun();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				cancelled = true;
				break;
			}
			// With a bound, each call may check only the states still left. For example, max 1000
			// with 700 already checked gives a limit of 300.
			final int limit = max == null ? MC_DEFAULT_MAX : max - checked;
			try {
				result = max == null ? ModelCheckingCommand.modelcheck(animator, MC_CHUNK_MS, options)
						: ModelCheckingCommand.modelcheck(animator, limit, MC_CHUNK_MS, options);
			} catch (ProBException e) {
				// A failure after cancelling counts as cancelled.
				if (monitor != null && monitor.isCanceled()) {
					cancelled = true;
					break;
				}
				throw e;
			}
			// Only the first call passes inspect_existing_nodes. Later calls go on from where the
			// previous call stopped.
			options.remove(ModelCheckingSearchOption.inspect_existing_nodes.name());
			if (monitor != null) {
				monitor.subTask("States: " + result.getNumStates()
						+ " (processed " + result.getProcessedTotal() + ")");
			}
			if (result.getResult().isAbort()) {
				break;
			}
			// Without a bound the loop only ends on abort, cancellation, interruption or an
			// exception.
			if (max == null) {
				continue; // no upper bound: further calls continue exploring
			}
			checked += ModelCheckingCommand.statesCheckedInCall(result, limit);
			if (checked >= max) {
				break;
			}
		}
		return describeModelChecking(animator, result, max, cancelled, System.currentTimeMillis() - start);
	}

	private static Result describeModelChecking(final Animator animator,
			final ModelCheckingResult<ModelCheckingCommand.Result> result, final Integer max,
			final boolean cancelled, final long millis) throws ProBException {
		// The result is null only if the loop stopped before the first call returned.
		if (result == null) {
			return new Result(Kind.UNKNOWN, "Model checking cancelled.");
		}
		final StringBuilder sb = new StringBuilder();
		final Kind kind;
		boolean errorState = false;
		switch (result.getResult()) {
			case ok:
				sb.append("No error found: all states were checked.");
				kind = Kind.TRUE;
				break;
			case ok_not_all_nodes_considered:
				sb.append("No error found, but not all transitions were computed "
						+ "for some states (e.g. because of MAX_OPERATIONS or a time-out).");
				kind = Kind.UNKNOWN;
				break;
			case deadlock:
				sb.append("Deadlock found!");
				kind = Kind.FALSE;
				errorState = true;
				break;
			case invariant_violation:
				sb.append("Invariant violation found!");
				kind = Kind.FALSE;
				errorState = true;
				break;
			case assertion_violation:
				sb.append("Theorem violation found!");
				kind = Kind.FALSE;
				errorState = true;
				break;
			case not_yet_finished:
				sb.append(cancelled ? "Cancelled. " : "")
						.append(max != null && !cancelled ? "Checked " + max + " states. " : "")
						.append("No error found so far, but the state space is not "
								+ "fully explored; :mc continues.");
				kind = Kind.UNKNOWN;
				break;
			case state_error:
				sb.append("State error found (e.g. an event error)!");
				kind = Kind.FALSE;
				errorState = true;
				break;
			case well_definedness_error:
				sb.append("Well-definedness error found!");
				kind = Kind.FALSE;
				errorState = true;
				break;
			case full_coverage:
				sb.append("No error found: all events are covered (model checking stops "
						+ "then, as chosen in the model checking dialog).");
				kind = Kind.TRUE;
				break;
			case general_error:
			default:
				sb.append("Model checking stopped with an error.");
				kind = Kind.FALSE;
				errorState = true;
				break;
		}
		sb.append("\nState space: ").append(result.getNumStates()).append(" states, ")
				.append(result.getNumTransitions()).append(" transitions, ")
				.append(result.getProcessedTotal()).append(" processed");
		// Durations under 10 s are shown in ms, longer ones in whole seconds, rounded down, e.g.
		// 12345 ms gives "12 s".
		sb.append(" (").append(millis < 10_000 ? millis + " ms" : millis / 1000 + " s").append(")");
		if (errorState) {
			// the trace leads to the state with the error, which is replayed to
			// become the current state
			final List<String> trace = GetTraceCommand.getTrace(animator);
			ReplayTraceCommand.replay(animator);
			sb.append("\nThe state with the error is now the current state");
			if (trace != null && !trace.isEmpty()) {
				sb.append(", reached by ").append(trace.size())
						.append(trace.size() == 1 ? " step: " : " steps: ")
						.append(shortTrace(trace));
			} else {
				sb.append('.');
			}
		}
		return new Result(kind, sb.toString());
	}

	private static String shortTrace(final List<String> trace) {
		// Up to 12 steps are shown in full. Longer traces show the first 4 and the last 6, e.g. a
		// 20-step trace shows steps 1–4, "...", then 15–20.
		if (trace.size() <= 12) {
			return UnicodeTranslator.toUnicode(String.join(", ", trace));
		}
		return UnicodeTranslator.toUnicode(String.join(", ", trace.subList(0, 4)) + ", ... , "
				+ String.join(", ", trace.subList(trace.size() - 6, trace.size())));
	}

	/**
	 * Executes up to the requested number of random steps from the current
	 * state. Cancelling the progress monitor stops.
	 */
	private static Result animate(final Animator animator, final String argument, final IProgressMonitor monitor)
			throws ProBException {
		int count = 1;
		if (!argument.isEmpty()) {
			try {
				// Text that is not a number, or that overflows an int, becomes 0 and so gets the
				// usage message.
				count = Integer.parseInt(argument);
			} catch (NumberFormatException e) {
				count = 0;
			}
			if (count < 1) {
				return new Result(Kind.ERROR, "Usage: :animate [N], with a number of steps N > 0");
			}
		}
		final ExecuteRandomStepsCommand.Outcome outcome =
				ExecuteRandomStepsCommand.execute(animator, count, monitor);
		final StringBuilder sb = new StringBuilder("Executed ").append(outcome.steps)
				.append(outcome.steps == 1 ? " random step" : " random steps");
		// Fewer steps than requested means the run stopped early. The reason is appended below.
		if (outcome.steps < count) {
			sb.append(" of ").append(count);
		}
		if (outcome.last != null) {
			sb.append(", the last one: ").append(UnicodeTranslator.toUnicode(outcome.last.toString()));
		}
		final State reached = animator.getCurrentState();
		if (reached != null) {
			sb.append("\nNow in state ").append(reached.getId());
		}
		switch (outcome.stop) {
			case DEADLOCK:
				sb.append("\nStopped: deadlock, no event is enabled.");
				return new Result(Kind.UNKNOWN, sb.toString());
			case INVARIANT_VIOLATED:
				sb.append("\nStopped: the invariant is violated.");
				return new Result(Kind.FALSE, sb.toString());
			case CANCELLED:
				sb.append("\nCancelled.");
				return new Result(Kind.UNKNOWN, sb.toString());
			case DONE:
			default:
				return new Result(Kind.VALUE, sb.toString());
		}
	}

	/**
	 * Undoes (direction &lt; 0) or redoes (direction &gt; 0) up to the
	 * requested number of steps along the history.
	 */
	private static Result moveInHistory(final Animator animator, final String argument, final int direction)
			throws ProBException {
		final String command = direction < 0 ? "back" : "forward";
		int count = 1;
		if (!argument.isEmpty()) {
			try {
				count = Integer.parseInt(argument);
			} catch (NumberFormatException e) {
				count = 0;
			}
			if (count < 1) {
				return new Result(Kind.ERROR, "Usage: :" + command + " [N], with a number of steps N > 0");
			}
		}
		final History history = animator.getHistory();
		if (history == null || history.isEmpty()) {
			return new Result(Kind.NOT_AVAILABLE, "The history is empty.");
		}
		final int from = history.getCurrentPosition();
		// The target is clamped to positions 0 to size - 1. For example, ":back 10" from position
		// 3 goes to 0 and reports 3 steps of 10.
		final int to = direction < 0 ? Math.max(0, from - count) : Math.min(history.size() - 1, from + count);
		if (to == from) {
			return new Result(Kind.UNKNOWN, direction < 0
					? "Already at the start of the history." : "Already at the end of the history: there is no step to go forward to.");
		}
		// The events of the steps which are undone or redone.
		final List<String> events = new ArrayList<>();
		for (int i = Math.min(from, to); i < Math.max(from, to); i++) {
			// getHistoryItem takes an offset from the current position. Going back from 5 to 2
			// reads offsets -3 to -1, and going forward from 2 to 5 reads 0 to 2, so events are
			// listed oldest first in both directions.
			final HistoryItem item = history.getHistoryItem(i - from);
			final Operation op = item == null ? null : item.getOperation();
			events.add(op == null ? "?" : UnicodeTranslator.toUnicode(op.getName()));
		}
		// The position changes only after the events are collected, because the offsets above are
		// relative to the old position.
		history.gotoPos(to);
		final int steps = Math.abs(to - from);
		final StringBuilder sb = new StringBuilder(direction < 0 ? "Went back " : "Went forward ")
				.append(steps).append(steps == 1 ? " step" : " steps");
		if (steps < count) {
			sb.append(" of ").append(count)
					.append(direction < 0 ? " (the start of the history)" : " (the end of the history)");
		}
		sb.append(direction < 0 ? ", undoing: " : ", redoing: ").append(shortList(events));
		final State reached = animator.getCurrentState();
		if (reached != null) {
			sb.append("\nNow in state ").append(reached.getId());
		}
		sb.append(" (position ").append(to).append(" of ").append(history.size() - 1).append(" in the history)");
		return new Result(Kind.VALUE, sb.toString());
	}

	private static String shortList(final List<String> names) {
		// Same shortening as shortTrace at a threshold of 10 names, without Unicode translation
		// because the names are already translated.
		if (names.size() <= 10) {
			return String.join(", ", names);
		}
		return String.join(", ", names.subList(0, 4)) + ", ... , "
				+ String.join(", ", names.subList(names.size() - 6, names.size()));
	}

	private static Result describeState(final State state) {
		final StringBuilder sb = new StringBuilder("State ").append(state.getId()).append(": ");
		sb.append(state.isInitialized() ? "initialised" : "not initialised");
		if (state.isInvariantViolated()) {
			sb.append(", INVARIANT VIOLATED");
		}
		if (state.isTimeoutOccured()) {
			sb.append(", time-out occurred");
		}
		if (state.isMaxOperationReached()) {
			sb.append(", maximum number of events reached");
		}
		if (state.hasStateBasedErrors()) {
			sb.append(", ").append(state.getStateBasedErrors().size()).append(" error(s), see the Event Error View");
		}
		// The TreeMap sorts variables by name for stable output.
		for (final Map.Entry<String, Variable> entry : new TreeMap<>(state.getValues()).entrySet()) {
			final String value = entry.getValue().getValue();
			sb.append("\n  ").append(entry.getKey()).append(" = ").append(value == null ? "?" : value);
		}
		// The TreeSet sorts event names and lists an event once, even if it is enabled with
		// several parameter values.
		final Set<String> events = new TreeSet<>();
		for (final Operation operation : state.getEnabledOperations()) {
			events.add(operation.getName());
		}
		sb.append("\nEnabled events: ").append(events.isEmpty() ? "none" : String.join(", ", events));
		return new Result(Kind.VALUE, sb.toString());
	}

	/**
	 * Describes the current state space: the numbers of states and
	 * transitions, the counts per state kind and event, and the events not yet
	 * executed.
	 */
	private static Result describeStateSpace(final Animator animator) throws ProBException {
		final ComputeCoverageCommand.ComputeCoverageResult coverage = ComputeCoverageCommand.getCoverage(animator);
		final StringBuilder sb = new StringBuilder("State space: ")
				.append(coverage.getTotalNumberOfNodes()).append(" state(s), ")
				.append(coverage.getTotalNumberOfTransitions()).append(" transition(s)");
		final Map<String, String> states = counts(coverage.getNodes());
		// Relies on the coverage node entries naming their total "total". The value is already
		// shown in the first line.
		states.remove("total"); // the total is in the first line
		appendCounts(sb, "States", states);
		appendCounts(sb, "Transitions per event", counts(coverage.getOps()));
		final List<String> uncovered = new ArrayList<>();
		for (final String event : coverage.getUncovered()) {
			uncovered.add(eventName(event));
		}
		sb.append("\nEvents not yet executed: ")
				.append(uncovered.isEmpty() ? "none" : String.join(", ", uncovered));
		return new Result(Kind.VALUE, sb.toString());
	}

	/**
	 * Transforms coverage entries of the form <code>name:count</code> into an
	 * ordered map from name to count.
	 */
	private static Map<String, String> counts(final List<String> entries) {
		final Map<String, String> counts = new LinkedHashMap<>();
		for (final String entry : entries) {
			// The last colon separates name and count, so a name may contain colons itself, e.g.
			// "a:b:7" gives "a:b" → "7". An entry with no colon, or with one only at the start, is
			// kept whole with count "?".
			final int colon = entry.lastIndexOf(':');
			if (colon > 0) {
				counts.put(eventName(entry.substring(0, colon)), entry.substring(colon + 1));
			} else {
				counts.put(entry, "?");
			}
		}
		return counts;
	}

	private static void appendCounts(final StringBuilder sb, final String title, final Map<String, String> counts) {
		if (counts.isEmpty()) {
			return;
		}
		int width = 0;
		for (final String name : counts.keySet()) {
			width = Math.max(width, name.length());
		}
		sb.append("\n").append(title).append(':');
		for (final Map.Entry<String, String> entry : counts.entrySet()) {
			sb.append("\n  ").append(entry.getKey()).append(':');
			// Pads so that all values start in one column. A name of length L gets width - L + 1
			// spaces, e.g. width 6 and name "a" gives "a:" followed by 6 spaces.
			for (int i = entry.getKey().length(); i <= width; i++) {
				sb.append(' ');
			}
			sb.append(entry.getValue());
		}
	}

	private static String eventName(final String name) {
		if (name.equals("$initialise_machine")) {
			return "INITIALISATION";
		}
		if (name.equals("$setup_constants")) {
			return "SETUP_CONTEXT";
		}
		if (name.equals("$partial_setup_constants")) {
			return "PARTIAL_SETUP_CONTEXT";
		}
		return name;
	}

	/**
	 * Describes the version of ProB, Prolog, the plug-ins and Java.
	 */
	private static Result describeVersion(final Animator animator) throws ProBException {
		final StringBuilder sb = new StringBuilder();
		if (animator.isMachineLoaded()) {
			final GetVersionCommand version = GetVersionCommand.getVersion(animator);
			sb.append("ProB (probcli) ").append(version.getVersion());
			sb.append("\n  Revision:     ").append(version.getRevision());
			sb.append("\n  Last changed: ").append(version.getLastChanged());
			sb.append("\n  Prolog:       ").append(version.getProlog());
		} else {
			sb.append("ProB (probcli): start an animation to see its version");
		}
		sb.append("\nPlug-ins");
		bundleVersion(sb, "de.brarotro.core", "ProB core");
		bundleVersion(sb, "de.brarotro.ui", "ProB UI");
		bundleVersion(sb, "org.eventb.core", "Rodin Event-B core");
		sb.append("\nJava ").append(System.getProperty("java.version"))
				.append(" (").append(System.getProperty("java.vendor")).append(')');
		return new Result(Kind.VALUE, sb.toString());
	}

	private static void bundleVersion(final StringBuilder sb, final String bundleId, final String name) {
		final Bundle bundle = Platform.getBundle(bundleId);
		if (bundle == null) {
			return;
		}
		final String label = "  " + name + ":";
		sb.append("\n").append(label);
		// Labels are padded to 24 chars so the versions line up. Bundles that are not installed
		// are left out.
		for (int i = label.length(); i < 24; i++) {
			sb.append(' ');
		}
		sb.append(bundle.getVersion());
	}

	/**
	 * Lists the current preferences whose name contains the given text
	 * (case-insensitive), with their defaults where these differ.
	 */
	private static Result describePreferences(final Animator animator, final String filter) throws ProBException {
		final Map<String, String> values = GetCurrentPreferencesCommand.getCurrentPreferences(animator);
		final Map<String, String> defaults = new HashMap<>();
		for (final ProBPreference pref : GetPreferencesCommand.getPreferences(animator)) {
			defaults.put(pref.name, pref.defaultValue);
		}
		final String lowerFilter = filter.toLowerCase(Locale.ROOT);
		final StringBuilder sb = new StringBuilder();
		int count = 0;
		for (final Map.Entry<String, String> entry : values.entrySet()) {
			final String name = entry.getKey();
			// An empty filter is contained in every name, so ":prefs" lists all preferences.
			if (!name.toLowerCase(Locale.ROOT).contains(lowerFilter)) {
				continue;
			}
			count++;
			sb.append("\n  ").append(name).append(" = ").append(entry.getValue());
			final String defaultValue = defaults.get(name);
			// A default is shown only when it is known and differs from the current value.
			if (defaultValue != null && !defaultValue.equals(entry.getValue())) {
				sb.append("   (default: ").append(defaultValue).append(')');
			}
		}
		return new Result(Kind.VALUE, count + " preference(s)"
				+ (filter.isEmpty() ? "" : " containing \"" + filter + "\"") + sb);
	}

	private static Result describeType(final Animator animator, final String formula) {
		if (formula.isEmpty()) {
			return new Result(Kind.ERROR, "Usage: :type FORMULA");
		}
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		if (!(ldp instanceof EventBAnimatorPart)) {
			return new Result(Kind.NOT_AVAILABLE, "Types are only available for Event-B models.");
		}
		try {
			return new Result(Kind.VALUE, ((EventBAnimatorPart) ldp).describeType(formula));
		} catch (ProBParseException e) {
			return new Result(Kind.ERROR, e.getMessage());
		}
	}

	private static boolean isSolverCommand(final String formula) {
		return formula.startsWith(":") || formula.startsWith("\u2208"); // ∈
	}

	/**
	 * Runs a colon command for a solver; the other colon commands have been
	 * recognised before. The rest of the input is parsed as an Event-B formula.
	 */
	private Result solveWith(final Animator animator, final State state, final String input)
			throws ProBException {
		final String command = input.substring(1);
		int end = 0;
		while (end < command.length() && !Character.isWhitespace(command.charAt(end))) {
			end++;
		}
		final String name = command.substring(0, end);
		// The solver name is looked up case-insensitively, e.g. ":Z3 x > 1" selects "Z3". The name
		// ends at the first whitespace.
		final String solver = SOLVERS.get(name.toLowerCase(Locale.ROOT));
		if (solver == null) {
			return new Result(Kind.ERROR, "Unknown command :" + name
					+ ", available: :help, :x, :clear, :type, :state, :animate, :back, :forward, :mc, :reload, :table, :graph, :states, :prefs, :ltl, :cbc, :version, "
					+ solverCommands());
		}
		// Everything after the solver name is the formula. An empty formula gets the usage message
		// instead of a solver call.
		final String formula = command.substring(end).trim();
		if (formula.isEmpty()) {
			return new Result(Kind.ERROR, "Usage: :" + name + " PRED");
		}
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		if (!(ldp instanceof EventBAnimatorPart)) {
			return new Result(Kind.NOT_AVAILABLE, "The solvers are only available for Event-B models.");
		}
		final EventBAnimatorPart.OpenFormula open;
		try {
			open = ((EventBAnimatorPart) ldp).parseOpenFormula(formula);
		} catch (ProBParseException e) {
			return new Result(Kind.ERROR, e.getMessage());
		}
		return solve(animator, state, open, solver);
	}

	public static boolean isSolverName(final String name) {
		return SOLVERS.containsKey(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * The commands of the solvers of the map, for help texts.
	 */
	public static String solverCommands() {
		final StringBuilder sb = new StringBuilder();
		for (final String name : SOLVERS.keySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(':').append(name);
		}
		return sb.toString();
	}

	/**
	 * Runs the solver on the predicate of the open formula. For predicates
	 * the result is TRUE/FALSE plus the solution for the free identifiers; for
	 * expressions it is the value of the result identifier plus the solution
	 * for the free identifiers.
	 */
	private Result solve(final Animator animator, final State state, final EventBAnimatorPart.OpenFormula formula,
			final String solver) throws ProBException {
		final CbcSolveCommand cmd = CbcSolveCommand.solve(animator, solver, state.getId(), formula.getSolverPredicate());
		switch (cmd.getOutcome()) {
		case SOLUTION:
			final Map<String, String> solution = cmd.getSolution();
			final StringBuilder sb = new StringBuilder();
			if (formula.isPredicate()) {
				sb.append("TRUE");
			} else {
				sb.append(valueOf(solution, formula.getResultIdentifier()));
			}
			boolean first = true;
			// For predicates each free identifier gets its own line. For expressions they follow
			// the value as "for x = 1, y = 2".
			for (final String id : formula.getFreeIdentifiers()) {
				if (formula.isPredicate()) {
					sb.append("\n  ");
				} else {
					sb.append(first ? "\n  for " : ", ");
				}
				first = false;
				sb.append(id).append(" = ").append(valueOf(solution, id));
			}
			sb.append(time(cmd));
			return new Result(formula.isPredicate() ? Kind.TRUE : Kind.VALUE, sb.toString());
		case NO_SOLUTION:
			// For an expression, no solution means no value, which is reported as an error rather
			// than FALSE.
			return formula.isPredicate()
					? new Result(Kind.FALSE, (formula.getFreeIdentifiers().isEmpty()
							? "FALSE" : "FALSE (no solution exists)") + time(cmd))
					: new Result(Kind.ERROR, "The expression has no value." + time(cmd));
		case UNKNOWN:
			return new Result(Kind.UNKNOWN, "UNKNOWN: no solution found" + reason(cmd) + time(cmd));
		case ERROR:
		default:
			return new Result(Kind.ERROR, "ProB could not solve the formula" + reason(cmd) + time(cmd));
		}
	}

	private String time(final CbcSolveCommand cmd) {
		// With the solve time switched off, results carry no solver line at all.
		if (!showSolveTime) {
			return "";
		}
		return "\n  (solved by " + cmd.getSolver() + " in " + cmd.getMilliseconds() + " ms)";
	}

	/**
	 * Whether the formula can be given to the solver: not if it uses
	 * identifiers of the model while the state is not initialised.
	 */
	private static boolean useSolver(final EventBAnimatorPart.OpenFormula formula, final State state) {
		// Model identifiers have no values before initialisation, so the solver is then used only
		// for formulas that do not refer to them.
		return state.isInitialized() || !formula.usesModelIdentifiers();
	}

	private static String valueOf(final Map<String, String> solution, final String id) {
		final String value = solution.get(id);
		return value == null ? "?" : UnicodeTranslator.toUnicode(value);
	}

	private static String reason(final CbcSolveCommand cmd) {
		// A reason, when present, comes before the final full stop.
		return cmd.getReason() == null ? "." : " (" + cmd.getReason() + ").";
	}

	/**
	 * Translates the ProB result of an evaluation into a {@link Result} of the
	 * Console.
	 */
	private static Result toResult(final EvaluationGetValuesCommand.EvaluationResult result) {
		// Null when ProB returned no entry for the element.
		if (result == null) {
			return new Result(Kind.ERROR, "ProB returned no value.");
		}
		// Inactive elements are reported before errors and values are looked at.
		if (!result.isActive()) {
			return new Result(Kind.NOT_AVAILABLE, "Not available in the current state "
					+ "(e.g. the machine is not initialised yet).");
		}
		if (result.hasError()) {
			return new Result(Kind.ERROR, result.getText());
		}
		if (result.isPredicate()) {
			return new Result(result.isPredicateTrue() ? Kind.TRUE : Kind.FALSE, result.getText());
		}
		return new Result(Kind.VALUE, result.getText());
	}
}
