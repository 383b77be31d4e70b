/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eventb.core.IEventBRoot;

import de.brarotro.core.command.Command;
import de.brarotro.core.domainobjects.History;
import de.brarotro.core.domainobjects.MachineDescription;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;

/** An explicit-state animator of the loaded Event-B model. */
public final class Animator {

	/** A call to the animator whose failure is logged, not thrown. */
	public interface ProBCall<T> {
		T call() throws ProBException;
	}

	public static final String SETUP_CONSTANTS = "$setup_constants";
	public static final String INITIALISE_MACHINE = "$initialise_machine";

	private static final Animator ANIMATOR = new Animator();

	private final List<IAnimationListener> animationListeners = new CopyOnWriteArrayList<>();
	private final List<ILifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
	private final Map<String, String> preferences = new LinkedHashMap<>();
	private EventBAnimatorPart part;
	private long loadedStamp;
	private History history;
	private final Map<String, State> states = new LinkedHashMap<>();
	private final Map<Map<String, Object>, State> statesByValues = new HashMap<>();
	private volatile boolean interrupted;
	private State errorState;
	private int projectErrors;
	private int projectWarnings;

	private Animator() {
		resetPreferences();
	}

	public static Animator getAnimator() {
		return ANIMATOR;
	}

	/** Runs the call; a failure goes to the caller, the user is not told of it. */
	public static <T> T callQuietly(final ProBCall<T> call) throws ProBException {
		return call.call();
	}

	public void registerAnimationListener(final IAnimationListener listener) {
		animationListeners.add(listener);
	}

	public void registerLifecycleListener(final ILifecycleListener listener) {
		lifecycleListeners.add(listener);
	}

	/** The defaults of the preferences: name to value. */
	public static Map<String, String> defaultPreferences() {
		final Map<String, String> defaults = new LinkedHashMap<>();
		defaults.put("MAX_OPERATIONS", "10");
		defaults.put("TIME_OUT", "2500");
		defaults.put("MAXINT", "10");
		defaults.put("MININT", "-1");
		defaults.put("DOT", "dot");
		defaults.put("DOT_COLOURS", "true");
		return defaults;
	}

	public synchronized void resetPreferences() {
		preferences.clear();
		preferences.putAll(defaultPreferences());
	}

	public synchronized Map<String, String> getPreferences() {
		return new LinkedHashMap<>(preferences);
	}

	public synchronized void setPreference(final String name, final String value) throws ProBException {
		if (!preferences.containsKey(name)) {
			throw new ProBException("Unknown preference " + name);
		}
		preferences.put(name, value);
	}

	public synchronized long intPreference(final String name) {
		try {
			return Long.parseLong(preferences.get(name));
		} catch (NumberFormatException e) {
			return Long.parseLong(defaultPreferences().get(name));
		}
	}

	/** Loads the model of the root and starts its animation in the root state. */
	public void load(final IEventBRoot root) throws ProBException {
		final EventBAnimatorPart loaded = new EventBAnimatorPart(root);
		synchronized (this) {
			part = loaded;
			loadedStamp = stamp();
			states.clear();
			statesByValues.clear();
			errorState = null;
			history = new History(this::notifyAnimation);
		}
		for (ILifecycleListener listener : lifecycleListeners) {
			listener.reset();
		}
		history.add(null, state("root", Collections.emptyMap(), false));
	}

	private long stamp() {
		final IFile file = part == null ? null : part.getRoot().getResource();
		return file == null ? -1 : file.getModificationStamp();
	}

	private void notifyAnimation() {
		final State current = getCurrentState();
		final de.brarotro.core.domainobjects.HistoryItem item = history.getHistoryItem(-1);
		final Operation op = item == null ? null : item.getOperation();
		for (IAnimationListener listener : animationListeners) {
			listener.currentStateChanged(current, op);
		}
	}

	public synchronized boolean isMachineLoaded() {
		return part != null;
	}

	/** Whether the model file changed since it was loaded. */
	public synchronized boolean isDirty() {
		return part != null && stamp() != loadedStamp;
	}

	public synchronized LanguageDependendAnimationPart getLanguageDependendPart() {
		return part;
	}

	public synchronized MachineDescription getMachineDescription() {
		if (part == null) {
			return null;
		}
		final List<String> identifiers = new ArrayList<>(part.constants.keySet());
		identifiers.addAll(part.variables);
		return new MachineDescription(new ArrayList<>(part.events.keySet()), identifiers);
	}

	public synchronized History getHistory() {
		return history;
	}

	public State getCurrentState() {
		final History h = getHistory();
		return h == null ? null : h.getState(0);
	}

	public synchronized State getState(final String id) {
		return states.get(id);
	}

	/** The states found so far, in the order they were found. */
	public synchronized List<State> getStates() {
		return new ArrayList<>(states.values());
	}

	public void execute(final Command command) throws ProBException {
		interrupted = false;
		command.run(this);
	}

	/** Runs the command; a failure goes to the caller, the user is not told of it. */
	public void executeQuietly(final Command command) throws ProBException {
		execute(command);
	}

	/** The loaded model, or an exception when none is loaded. */
	public EventBAnimatorPart getModel() throws ProBException {
		final EventBAnimatorPart model;
		synchronized (this) {
			model = part;
		}
		if (model == null) {
			throw new ProBException("No model is loaded");
		}
		return model;
	}

	/** The state of the id, or an exception when there is none. */
	public State requireState(final String id) throws ProBException {
		final State state = getState(id);
		if (state == null) {
			throw new ProBException("Unknown state " + id);
		}
		return state;
	}

	/** The value of the formula in the state. */
	public Object evaluate(final State state, final Formula formula) throws ProBException {
		try {
			return formula.eval(getModel().environment(state));
		} catch (Formula.EvalError e) {
			throw new ProBException(e.getMessage());
		}
	}

	/** Whether every invariant holds in the state. */
	public boolean invariantHolds(final State state) {
		return state.isInitialized() && !state.isInvariantViolated() && !state.hasStateBasedErrors();
	}

	/**
	 * The states reachable from the root, breadth first, at most max of them, computing their
	 * successors. The last element is null when not all reachable states were visited.
	 */
	public List<State> explore(final int max) throws ProBException {
		final List<State> order = new ArrayList<>();
		final java.util.Set<String> seen = new java.util.HashSet<>();
		final java.util.ArrayDeque<State> queue = new java.util.ArrayDeque<>();
		queue.add(requireState("root"));
		seen.add("root");
		while (!queue.isEmpty()) {
			if (order.size() >= max || interrupted) {
				order.add(null);
				return order;
			}
			final State s = queue.poll();
			order.add(s);
			for (Operation op : s.getEnabledOperations()) {
				if (seen.add(op.getDestination())) {
					queue.add(getState(op.getDestination()));
				}
			}
		}
		return order;
	}

	/** The shortest path of operations from the root to the state, or null when it is not reached. */
	public List<Operation> pathTo(final String id) throws ProBException {
		final Map<String, Operation> parent = new HashMap<>();
		final java.util.ArrayDeque<State> queue = new java.util.ArrayDeque<>();
		queue.add(requireState("root"));
		parent.put("root", null);
		while (!queue.isEmpty() && !interrupted) {
			final State s = queue.poll();
			if (s.getId().equals(id)) {
				final java.util.LinkedList<Operation> path = new java.util.LinkedList<>();
				for (Operation op = parent.get(id); op != null; op = parent.get(op.getSource())) {
					path.addFirst(op);
				}
				return path;
			}
			for (Operation op : s.getEnabledOperations()) {
				if (!parent.containsKey(op.getDestination())) {
					parent.put(op.getDestination(), op);
					queue.add(getState(op.getDestination()));
				}
			}
		}
		return null;
	}

	/** Goes back to the root and executes the operations. */
	public void replay(final List<Operation> path) throws ProBException {
		history.gotoPos(0);
		for (Operation op : path) {
			history.add(op, getState(op.getDestination()));
		}
	}

	/** The state that the last check found an error in, or null. */
	public synchronized State getErrorState() {
		return errorState;
	}

	public synchronized void setErrorState(final State state) {
		errorState = state;
	}

	/** Gives commands waiting for the animator their turn; commands here run when executed. */
	public void letWaitingCommandsRun() throws InterruptedException {
		Thread.yield();
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/** Asks the running command to stop. */
	public void sendUserInterruptSignal() {
		interrupted = true;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	/** The numbers of errors and warnings in the project of the model. */
	public synchronized void setRodinProjectProblems(final int errors, final int warnings) {
		projectErrors = errors;
		projectWarnings = warnings;
	}

	public synchronized int[] getRodinProjectProblems() {
		return new int[] { projectErrors, projectWarnings };
	}

	/** The state with these values, made once. */
	private synchronized State state(final String id, final Map<String, Object> values, final boolean initialized) {
		final State known = statesByValues.get(values);
		if (known != null && known.isInitialized() == initialized) {
			return known;
		}
		boolean violated = false;
		final List<String> errors = new ArrayList<>();
		if (initialized) {
			final Map<String, Object> env = part.environment(null);
			env.putAll(values);
			for (Formula invariant : part.invariants) {
				try {
					violated |= !Boolean.TRUE.equals(invariant.eval(env));
				} catch (Formula.EvalError e) {
					errors.add("Invariant " + invariant + ": " + e.getMessage());
				}
			}
		}
		final State state = new State(id == null ? String.valueOf(states.size()) : id, values, initialized,
				violated, errors, this::successors);
		states.put(state.getId(), state);
		statesByValues.put(values, state);
		return state;
	}

	/** The operations enabled in the state, at most MAX_OPERATIONS of each event. */
	private List<Operation> successors(final State from) {
		final List<Operation> result = new ArrayList<>();
		final EventBAnimatorPart model;
		synchronized (this) {
			model = part;
		}
		final long max = intPreference("MAX_OPERATIONS");
		final long deadline = System.currentTimeMillis() + intPreference("TIME_OUT");
		boolean cut = false;
		boolean late = false;
		final Map<String, Object> env = model.environment(from);
		if (!from.isInitialized()) {
			final boolean constantsSet = !model.constants.isEmpty() && !from.getRawValues().keySet()
					.containsAll(model.constants.keySet());
			if (constantsSet) {
				final Map<String, Object> values = new LinkedHashMap<>();
				for (Map.Entry<String, Formula> c : model.constants.entrySet()) {
					env.put(c.getKey(), valueOrError(c.getValue(), env));
					values.put(c.getKey(), env.get(c.getKey()));
				}
				if (holds(model.axioms, env)) {
					result.add(new Operation(SETUP_CONSTANTS, List.of(), from.getId(),
							state(null, values, false).getId()));
				}
			} else {
				final Map<String, Object> values = new LinkedHashMap<>(from.getRawValues());
				putAll(values, model.initialisation, env);
				result.add(new Operation(INITIALISE_MACHINE, List.of(), from.getId(),
						state(null, values, true).getId()));
			}
		} else {
			for (EventBAnimatorPart.Event event : model.events.values()) {
				final List<Map<String, Object>> bindings = new ArrayList<>();
				bind(event, new ArrayList<>(event.parameters.keySet()), 0, new LinkedHashMap<>(), env, bindings);
				int count = 0;
				for (Map<String, Object> binding : bindings) {
					if (count >= max) {
						cut = true;
						break;
					}
					if (System.currentTimeMillis() > deadline) {
						late = true;
						break;
					}
					final Map<String, Object> local = new LinkedHashMap<>(env);
					local.putAll(binding);
					if (!holds(event.guards, local)) {
						continue;
					}
					final Map<String, Object> values = new LinkedHashMap<>(from.getRawValues());
					putAll(values, event.actions, local);
					final List<String> args = new ArrayList<>();
					for (Object v : binding.values()) {
						args.add(Formula.text(v));
					}
					result.add(new Operation(event.name, args, from.getId(), state(null, values, true).getId()));
					count++;
				}
			}
		}
		from.setLimits(cut, late);
		return result;
	}

	private static Object valueOrError(final Formula f, final Map<String, Object> env) {
		try {
			return f.eval(env);
		} catch (Formula.EvalError e) {
			return null;
		}
	}

	private static boolean holds(final List<Formula> predicates, final Map<String, Object> env) {
		for (Formula p : predicates) {
			try {
				if (!Boolean.TRUE.equals(p.eval(env))) {
					return false;
				}
			} catch (Formula.EvalError e) {
				return false;
			}
		}
		return true;
	}

	/** Simultaneous assignments: all right-hand sides are evaluated in the old values. */
	private static void putAll(final Map<String, Object> values, final Map<String, Formula> actions,
			final Map<String, Object> env) {
		final Map<String, Object> assigned = new LinkedHashMap<>();
		for (Map.Entry<String, Formula> a : actions.entrySet()) {
			assigned.put(a.getKey(), valueOrError(a.getValue(), env));
		}
		values.putAll(assigned);
	}

	/** All values of the parameters from their sets. */
	private static void bind(final EventBAnimatorPart.Event event, final List<String> names, final int i,
			final Map<String, Object> binding, final Map<String, Object> env, final List<Map<String, Object>> out) {
		if (i == names.size()) {
			out.add(new LinkedHashMap<>(binding));
			return;
		}
		final Object set = valueOrError(event.parameters.get(names.get(i)), env);
		if (!(set instanceof Iterable)) {
			return;
		}
		for (Object v : (Iterable<?>) set) {
			binding.put(names.get(i), v);
			bind(event, names, i + 1, binding, env, out);
		}
		binding.remove(names.get(i));
	}
}
