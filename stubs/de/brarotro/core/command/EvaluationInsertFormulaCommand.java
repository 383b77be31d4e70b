/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.domainobjects.EvaluationElement;
import de.brarotro.prolog.term.PrologTerm;

/** Makes an element of a parsed formula that can be evaluated in states. */
public final class EvaluationInsertFormulaCommand {
	private EvaluationInsertFormulaCommand() {
	}

	public static EvaluationElement insertFormula(final PrologTerm term) {
		return new EvaluationElement(term);
	}
}
