/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.PrologException;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** Computes the rows of a table command; the first row is the header. */
public final class CallTableCommand {
	private CallTableCommand() {
	}

	public static List<List<String>> callTableCommand(final Animator animator, final String stateId,
			final String command, final List<PrologTerm> formulas) throws ProBException {
		final State state = animator.requireState(stateId);
		final List<List<String>> rows = new ArrayList<>();
		switch (command) {
		case "expr_as_table":
			final Object value;
			try {
				value = Command.formulaOf(formulas.get(0)).eval(animator.getModel().environment(state));
			} catch (Formula.EvalError e) {
				throw new PrologException("The expression " + formulas.get(0).text + " has no value:\n"
						+ e.getMessage());
			}
			rows.add(List.of(formulas.get(0).text));
			for (Object element : value instanceof Set ? (Set<?>) value : Set.of(value)) {
				rows.add(List.of(Formula.text(element)));
			}
			break;
		case "variables":
			rows.add(List.of("Name", "Value"));
			for (Map.Entry<String, Object> e : state.getRawValues().entrySet()) {
				rows.add(List.of(e.getKey(), Formula.text(e.getValue())));
			}
			break;
		case "event_coverage":
			rows.add(List.of("Event", "Transitions"));
			final ComputeCoverageCommand.ComputeCoverageResult coverage = ComputeCoverageCommand.getCoverage(animator);
			for (String op : coverage.getOps()) {
				rows.add(List.of(op.substring(0, op.lastIndexOf(':')), op.substring(op.lastIndexOf(':') + 1)));
			}
			for (String event : coverage.getUncovered()) {
				rows.add(List.of(event, "0"));
			}
			break;
		default:
			throw new ProBException("Unknown table command " + command);
		}
		return rows;
	}
}
