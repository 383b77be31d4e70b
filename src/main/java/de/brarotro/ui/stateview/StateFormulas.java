package de.brarotro.ui.stateview;

import de.brarotro.core.command.EvaluationFormulaTextCommand;
import de.brarotro.ui.stateview.statetree.StateTreeExpression;
import de.brarotro.ui.stateview.statetree.StateTreeVariable;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Also a property tester, answering isFormula, isExpression and isUserFormula from the same
 * methods the handlers use.
 */
public final class StateFormulas extends PropertyTester {

	/**
	 * Returns the formula (predicate, expression or substitution) of a static
	 * state element shown in the state view, or {@code null} if the element is
	 * not a formula.
	 */
	public static String formulaOf(final Object staticElement) {
		if (staticElement instanceof StateTreeVariable) {
			// The label of a variable is its formula.
			return ((StateTreeVariable) staticElement).getLabel();
		} else if (staticElement instanceof StateTreeExpression) {
			StateTreeExpression expression = (StateTreeExpression) staticElement;
			EvaluationFormulaTextCommand formula = expression.getStaticElement()
					.getFormula();
			if (formula != null) {
				// A formula of kind NONE or with empty text counts as no formula.
				if (formula.getKind() == EvaluationFormulaTextCommand.Kind.NONE
						|| formula.getText().isEmpty()) {
					return null;
				}
				return formula.getText();
			} else {
				// Without a formula object the label serves as the formula text.
				return expression.getLabel();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the expression of a static state element shown in the state view.
	 * Elements which are not expressions (predicates, substitutions) yield
	 * {@code null}.
	 */
	public static String expressionOf(final Object staticElement) {
		if (staticElement instanceof StateTreeExpression) {
			EvaluationFormulaTextCommand formula = ((StateTreeExpression) staticElement)
					.getStaticElement().getFormula();
			// Elements without a formula object are still treated as expressions and fall through
			// to formulaOf.
			if (formula != null
					&& formula.getKind() != EvaluationFormulaTextCommand.Kind.EXPRESSION) {
				// not an expression
				return null;
			}
		}
		return formulaOf(staticElement);
	}

	public boolean test(final Object receiver, final String property,
			final Object[] args, final Object expectedValue) {
		if ("isFormula".equals(property)) {
			return formulaOf(receiver) != null;
		} else if ("isExpression".equals(property)) {
			return expressionOf(receiver) != null;
		} else if ("isUserFormula".equals(property)) {
			return receiver instanceof StateTreeExpression
					&& StateViewPart
							.isUserFormula(((StateTreeExpression) receiver)
									.getStaticElement());
		} else {
			// Unknown properties always test false.
			return false;
		}
	}

}
