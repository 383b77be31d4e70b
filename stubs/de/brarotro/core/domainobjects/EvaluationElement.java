/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

import de.brarotro.core.command.EvaluationFormulaTextCommand;
import de.brarotro.prolog.term.PrologTerm;

/** A formula inserted into the animator, evaluated in states by its id. */
public final class EvaluationElement {
	public final PrologTerm formula;

	public EvaluationElement(final PrologTerm formula) {
		this.formula = formula;
	}

	/** The kind and text of the formula. */
	public EvaluationFormulaTextCommand getFormula() {
		return new EvaluationFormulaTextCommand(formula);
	}
}
