/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eventb.core.IConstant;
import org.eventb.core.IContextRoot;
import org.eventb.core.IEvent;
import org.eventb.core.IEventBRoot;
import org.eventb.core.IExtendsContext;
import org.eventb.core.IMachineRoot;
import org.eventb.core.IRefinesMachine;
import org.eventb.core.ISeesContext;
import org.eventb.core.IVariable;
import org.rodinp.core.IRodinProject;
import org.rodinp.core.RodinDBException;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.HistoryItem;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** Writes the graph of a graph command in the dot language. */
public final class CallDotCommand {
	/** The states of each node of the last transition diagram, by node id. */
	static final List<List<String>> classes = new ArrayList<>();

	private CallDotCommand() {
	}

	public static void writeDot(final Animator animator, final String stateId, final String command,
			final List<PrologTerm> formulas, final File file) throws ProBException {
		final State state = animator.requireState(stateId);
		final boolean colours = Boolean.parseBoolean(animator.getPreferences().get("DOT_COLOURS"));
		final StringBuilder dot = new StringBuilder("digraph g {\n");
		switch (command) {
		case "state_space":
			for (State s : animator.getStates()) {
				node(dot, s, s == state, colours);
				edges(dot, s, s.getComputedOperations());
			}
			break;
		case "current_state":
			node(dot, state, true, colours);
			for (Operation op : state.getEnabledOperations()) {
				node(dot, animator.getState(op.getDestination()), false, colours);
			}
			edges(dot, state, state.getEnabledOperations());
			break;
		case "history":
			final HistoryItem[] items = animator.getHistory().getAllItems();
			for (HistoryItem item : items) {
				node(dot, item.getState(), item.getState() == state, colours);
				if (item.getOperation() != null) {
					edges(dot, item.getState(), List.of(item.getOperation()));
				}
			}
			break;
		case "transition_diagram":
			transitionDiagram(animator, Command.formulaOf(formulas.get(0)), dot);
			break;
		case "invariant":
			int i = 0;
			for (Formula invariant : animator.getModel().invariants) {
				final boolean holds = Boolean.TRUE.equals(animator.evaluate(state, invariant));
				dot.append("  i").append(i++).append(" [shape=box, label=\"").append(quote(invariant.toString()))
						.append("\"").append(colours ? holds ? ", color=green" : ", color=red" : "").append("];\n");
			}
			break;
		case "expr_as_graph":
			final Object value = animator.evaluate(state, Command.formulaOf(formulas.get(0)));
			dot.append("  root [shape=box, label=\"").append(quote(formulas.get(0).text)).append("\"];\n");
			for (Object element : value instanceof Set ? (Set<?>) value : Set.of(value)) {
				dot.append("  \"").append(quote(Formula.text(element))).append("\";\n  root -> \"")
						.append(quote(Formula.text(element))).append("\";\n");
			}
			break;
		case "machine_hierarchy":
		case "event_hierarchy":
		case "variable_hierarchy":
			hierarchy(animator.getModel().getRoot().getRodinProject(), command, dot);
			break;
		default:
			throw new ProBException("Unknown graph command " + command);
		}
		dot.append("}\n");
		try {
			Files.write(file.toPath(), dot.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ProBException("Could not write " + file + ": " + e.getMessage());
		}
	}

	/**
	 * The machines and contexts of the project with their refines, sees and extends links, the
	 * abstract ones above. The event hierarchy shows the machines with their events, the variable
	 * hierarchy the models with their variables and constants. A node of an event or identifier is
	 * named MODEL.NAME and has the class event or identifier.
	 */
	private static void hierarchy(final IRodinProject project, final String command, final StringBuilder dot)
			throws ProBException {
		final boolean events = command.equals("event_hierarchy");
		final boolean identifiers = command.equals("variable_hierarchy");
		try {
			for (IMachineRoot machine : project.getRootElementsOfType(IMachineRoot.ELEMENT_TYPE)) {
				dot.append("  \"").append(quote(machine.getComponentName())).append("\" [shape=box];\n");
				for (IRefinesMachine refines : machine.getRefinesClauses()) {
					link(dot, refines.getAbstractMachineRoot(), machine, "refines");
				}
				if (events) {
					for (IEvent event : machine.getEvents()) {
						child(dot, machine, event.getLabel(), "event");
					}
					continue;
				}
				for (ISeesContext sees : machine.getSeesClauses()) {
					link(dot, sees.getSeenContextRoot(), machine, "sees");
				}
				if (identifiers) {
					for (IVariable variable : machine.getVariables()) {
						child(dot, machine, variable.getIdentifierString(), "identifier");
					}
				}
			}
			if (events) {
				return;
			}
			for (IContextRoot context : project.getRootElementsOfType(IContextRoot.ELEMENT_TYPE)) {
				dot.append("  \"").append(quote(context.getComponentName())).append("\";\n");
				for (IExtendsContext extended : context.getExtendsClauses()) {
					link(dot, extended.getAbstractContextRoot(), context, "extends");
				}
				if (identifiers) {
					for (IConstant constant : context.getConstants()) {
						child(dot, context, constant.getIdentifierString(), "identifier");
					}
				}
			}
		} catch (RodinDBException e) {
			throw new ProBException(e.getMessage());
		}
	}

	private static void link(final StringBuilder dot, final IEventBRoot upper, final IEventBRoot lower,
			final String label) {
		dot.append("  \"").append(quote(upper.getComponentName())).append("\" -> \"")
				.append(quote(lower.getComponentName())).append("\" [dir=back, label=\"").append(label)
				.append("\"];\n");
	}

	private static void child(final StringBuilder dot, final IEventBRoot model, final String name,
			final String kind) {
		final String id = quote(model.getComponentName() + "." + name);
		dot.append("  \"").append(id).append("\" [label=\"").append(quote(name)).append("\", class=\"")
				.append(kind).append("\"];\n  \"").append(quote(model.getComponentName())).append("\" -> \"")
				.append(id).append("\";\n");
	}

	private static void transitionDiagram(final Animator animator, final Formula expression, final StringBuilder dot)
			throws ProBException {
		final Map<String, Integer> ids = new LinkedHashMap<>();
		final Map<String, Integer> classOf = new LinkedHashMap<>();
		synchronized (classes) {
			classes.clear();
			for (State s : animator.getStates()) {
				String value;
				try {
					value = s.isInitialized() ? Formula.text(animator.evaluate(s, expression)) : "not initialised";
				} catch (ProBException e) {
					value = "no value";
				}
				final Integer id = ids.computeIfAbsent(value, v -> ids.size());
				if (id == classes.size()) {
					classes.add(new ArrayList<>());
					dot.append("  ").append(id).append(" [label=\"").append(quote(value)).append("\"];\n");
				}
				classes.get(id).add(s.getId());
				classOf.put(s.getId(), id);
			}
		}
		final Set<String> done = new java.util.HashSet<>();
		for (State s : animator.getStates()) {
			for (Operation op : s.getComputedOperations() == null ? List.<Operation>of() : s.getComputedOperations()) {
				final String edge = "  " + classOf.get(s.getId()) + " -> " + classOf.get(op.getDestination())
						+ " [label=\"" + quote(op.getName()) + "\"];\n";
				if (done.add(edge)) {
					dot.append(edge);
				}
			}
		}
	}

	private static void node(final StringBuilder dot, final State s, final boolean current, final boolean colours) {
		final StringBuilder label = new StringBuilder(s.getId());
		for (Map.Entry<String, Object> e : s.getRawValues().entrySet()) {
			label.append("\\n").append(e.getKey()).append('=').append(quote(Formula.text(e.getValue())));
		}
		dot.append("  \"").append(s.getId()).append("\" [shape=box, label=\"").append(label).append('"')
				.append(current ? ", penwidth=3" : "")
				.append(colours && s.isInvariantViolated() ? ", color=red" : "").append("];\n");
	}

	private static void edges(final StringBuilder dot, final State s, final List<Operation> ops) {
		if (ops != null) {
			for (Operation op : ops) {
				dot.append("  \"").append(s.getId()).append("\" -> \"").append(op.getDestination())
						.append("\" [label=\"").append(quote(op.toString())).append("\"];\n");
			}
		}
	}

	private static String quote(final String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
