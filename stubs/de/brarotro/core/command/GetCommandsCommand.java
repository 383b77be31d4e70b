/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** The graph and table commands of the animator, and whether they are available in a state. */
public final class GetCommandsCommand {
	public enum Category {
		DOT, TABLE
	}

	/** A graph or table command. */
	public static final class CommandInfo {
		private final String command;
		private final String name;
		private final String description;
		private final String group;
		private final int formulaArguments;
		private final String unavailableReason;
		private final List<String> preferences;

		CommandInfo(final String command, final String name, final String description, final String group,
				final int formulaArguments, final String unavailableReason, final List<String> preferences) {
			this.command = command;
			this.name = name;
			this.description = description;
			this.group = group;
			this.formulaArguments = formulaArguments;
			this.unavailableReason = unavailableReason;
			this.preferences = preferences;
		}

		public String getCommand() {
			return command;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getGroup() {
			return group;
		}

		public boolean isAvailable() {
			return unavailableReason == null;
		}

		public String getUnavailableReason() {
			return unavailableReason;
		}

		public int getFormulaArguments() {
			return formulaArguments;
		}

		/** The layout program of graphviz to use. */
		public String getPreferredDotType() {
			return "dot";
		}

		public List<String> getExtraArguments() {
			return new ArrayList<>();
		}

		/** The preferences that change the result of the command. */
		public List<String> getPreferences() {
			return preferences;
		}
	}

	private GetCommandsCommand() {
	}

	public static List<CommandInfo> getCommands(final Animator animator, final Category category,
			final String stateId) throws ProBException {
		final State state = animator.requireState(stateId);
		final String uninitialised = state.isInitialized() ? null : "the machine is not initialised";
		final List<CommandInfo> result = new ArrayList<>();
		final List<String> colours = List.of("DOT_COLOURS");
		if (category == Category.DOT) {
			result.add(new CommandInfo("state_space", "State Space", "All states and transitions computed so far",
					"State space", 0, null, colours));
			result.add(new CommandInfo("current_state", "Current State", "The current state and its successors",
					"State space", 0, null, colours));
			result.add(new CommandInfo("history", "History", "The states of the history", "State space", 0, null,
					colours));
			result.add(new CommandInfo("transition_diagram", "Transition Diagram for Expression...",
					"The computed states grouped by the value of an expression", "State space", 1, null, colours));
			result.add(new CommandInfo("invariant", "Invariant", "The invariants with their truth in the state",
					"State", 0, uninitialised, colours));
			result.add(new CommandInfo("expr_as_graph", "Expression as Graph...",
					"The value of an expression: a node for each element", "State", 1, uninitialised, colours));
			result.add(new CommandInfo("machine_hierarchy", "Machine Hierarchy",
					"The machines and contexts of the project with their refines, sees and extends links",
					"machine_info", 0, null, List.of()));
			result.add(new CommandInfo("event_hierarchy", "Event Hierarchy", "The machines with their events",
					"machine_info", 0, null, List.of()));
			result.add(new CommandInfo("variable_hierarchy", "Variable Hierarchy",
					"The machines and contexts with their variables and constants", "machine_info", 0, null,
					List.of()));
		} else {
			result.add(new CommandInfo("expr_as_table", "Expression as Table...",
					"The value of an expression: a row for each element", "State", 1, uninitialised, List.of()));
			result.add(new CommandInfo("variables", "Variables", "The constants and variables with their values",
					"State", 0, null, List.of()));
			result.add(new CommandInfo("event_coverage", "Event Coverage",
					"How often each event was taken in the computed states", "State space", 0, null, List.of()));
		}
		return result;
	}
}
