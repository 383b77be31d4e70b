/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.langdep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eventb.core.EventBModel;
import org.eventb.core.IEventBRoot;
import org.rodinp.core.RodinDBException;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.prolog.term.PrologTerm;

/** The loaded Event-B machine or context, with its seen and extended contexts, parsed for the animator. */
public final class EventBAnimatorPart implements LanguageDependendAnimationPart {

	/** An event: its parameters with their sets, guards and assignments. */
	public static final class Event {
		public final String name;
		public final Map<String, Formula> parameters = new LinkedHashMap<>();
		public final List<Formula> guards = new ArrayList<>();
		public final Map<String, Formula> actions = new LinkedHashMap<>();

		Event(final String name) {
			this.name = name;
		}
	}

	/** A formula whose identifiers the model does not know are free, to be solved for. */
	public final class OpenFormula {
		private final String text;
		private final Formula formula;
		private final List<String> free = new ArrayList<>();
		private final boolean usesModel;

		OpenFormula(final String text, final Formula formula) {
			this.text = text;
			this.formula = formula;
			boolean uses = false;
			for (String id : formula.identifiers()) {
				if (isModelIdentifier(id)) {
					uses |= !statics.containsKey(id);
				} else {
					free.add(id);
				}
			}
			usesModel = uses;
		}

		public List<String> getFreeIdentifiers() {
			return free;
		}

		public boolean isPredicate() {
			return formula.isPredicate();
		}

		/** The name under which the value of an expression stands in a solution. */
		public String getResultIdentifier() {
			return "_result_";
		}

		public boolean usesModelIdentifiers() {
			return usesModel;
		}

		/** What the solver is given: the formula, its free identifiers and the result identifier. */
		public PrologTerm getSolverPredicate() {
			return new PrologTerm(text, this);
		}

		public Formula getFormula() {
			return formula;
		}
	}

	private final IEventBRoot root;
	/** Carrier sets and their elements. */
	public final Map<String, Object> statics = new LinkedHashMap<>();
	public final Map<String, Formula> constants = new LinkedHashMap<>();
	public final List<Formula> axioms = new ArrayList<>();
	public final List<String> variables = new ArrayList<>();
	public final List<Formula> invariants = new ArrayList<>();
	public final List<Formula> invariantTheorems = new ArrayList<>();
	public final List<Formula> contextTheorems = new ArrayList<>();
	public final Map<String, Formula> initialisation = new LinkedHashMap<>();
	public final Map<String, Event> events = new LinkedHashMap<>();
	private final Map<String, String> setOfElement = new LinkedHashMap<>();

	public EventBAnimatorPart(final IEventBRoot root) throws ProBException {
		this.root = root;
		try {
			final EventBModel model = EventBModel.read(root.getResource());
			readContexts(root.getResource(), model.machine ? model.sees : List.of(model.name), new LinkedHashSet<>());
			variables.addAll(model.variables);
			for (String invariant : model.invariants) {
				invariants.add(Formula.parse(invariant));
			}
			if (model.machine) {
				for (String theorem : model.theorems) {
					invariantTheorems.add(Formula.parse(theorem));
				}
			}
			for (Map.Entry<String, String> e : model.initialisation.entrySet()) {
				initialisation.put(e.getKey(), Formula.parse(e.getValue()));
			}
			for (EventBModel.Event e : model.events.values()) {
				final Event event = new Event(e.name);
				for (Map.Entry<String, String> p : e.parameters.entrySet()) {
					event.parameters.put(p.getKey(), Formula.parse(p.getValue()));
				}
				for (String guard : e.guards) {
					event.guards.add(Formula.parse(guard));
				}
				for (Map.Entry<String, String> a : e.actions.entrySet()) {
					event.actions.put(a.getKey(), Formula.parse(a.getValue()));
				}
				events.put(e.name, event);
			}
		} catch (RodinDBException e) {
			throw new ProBException(e.getMessage());
		}
	}

	private void readContexts(final IFile near, final List<String> names, final Set<String> done)
			throws RodinDBException, ProBParseException {
		for (String name : names) {
			final IFile file = near.getParent().getFile(new Path(name + ".buc"));
			if (!done.add(name) || !file.exists()) {
				continue;
			}
			final EventBModel context = EventBModel.read(file);
			readContexts(file, context.extendsContexts, done);
			for (Map.Entry<String, String> set : context.sets.entrySet()) {
				final Set<Object> elements = new TreeSet<>(Formula.ORDER);
				final String list = set.getValue().replaceAll("[{}]", "").trim();
				for (String element : list.isEmpty() ? new String[] { set.getKey() + "1", set.getKey() + "2",
						set.getKey() + "3" } : list.split("\\s*,\\s*")) {
					elements.add(element);
					statics.put(element, element);
					setOfElement.put(element, set.getKey());
				}
				statics.put(set.getKey(), elements);
			}
			for (Map.Entry<String, String> c : context.constants.entrySet()) {
				constants.put(c.getKey(), Formula.parse(c.getValue()));
			}
			for (String axiom : context.axioms) {
				axioms.add(Formula.parse(axiom));
			}
			for (String theorem : context.theorems) {
				contextTheorems.add(Formula.parse(theorem));
			}
		}
	}

	public IEventBRoot getRoot() {
		return root;
	}

	boolean isModelIdentifier(final String id) {
		return statics.containsKey(id) || constants.containsKey(id) || variables.contains(id);
	}

	public OpenFormula parseOpenFormula(final String text) throws ProBParseException {
		return new OpenFormula(text, Formula.parse(text));
	}

	/** The value of the formula in the current state, or null when it has none. */
	private Object valueOf(final String formula) throws ProBParseException {
		final Formula f = Formula.parse(formula);
		final State state = Animator.getAnimator().getCurrentState();
		try {
			return f.eval(environment(state));
		} catch (Formula.EvalError e) {
			return null;
		}
	}

	/** The carrier sets, their elements and the values of the state. */
	public Map<String, Object> environment(final State state) {
		final Map<String, Object> env = new LinkedHashMap<>(statics);
		if (state != null) {
			env.putAll(state.getRawValues());
		}
		return env;
	}

	/** The type of the formula, as its value in the current state shows it. */
	public String describeType(final String formula) throws ProBParseException {
		final Formula f = Formula.parse(formula);
		if (f.isPredicate()) {
			return "predicate";
		}
		final Object value = valueOf(formula);
		return value == null ? "unknown in the current state" : type(value);
	}

	private String type(final Object value) {
		if (value instanceof Set) {
			final Set<?> set = (Set<?>) value;
			return "POW(" + (set.isEmpty() ? "?" : type(set.iterator().next())) + ")";
		}
		return value instanceof Long ? "INTEGER" : value instanceof Boolean ? "BOOL" : setOfElement.get(value);
	}

	public boolean isSetExpression(final String formula) {
		try {
			return valueOf(formula) instanceof Set;
		} catch (ProBParseException e) {
			return false;
		}
	}

	/** The carrier set of the values of the formula, or null when they are no elements. */
	public String carrierSetOf(final String formula) {
		try {
			final Object value = valueOf(formula);
			return value instanceof String ? setOfElement.get(value) : null;
		} catch (ProBParseException e) {
			return null;
		}
	}

	public List<String> enumeratedElements(final String set) {
		final List<String> result = new ArrayList<>();
		for (Object element : (Set<?>) statics.get(set)) {
			result.add((String) element);
		}
		return result;
	}
}
