/*
 * Evaluates a user's formula in a given state and turns the result into a value text and a
 * property that sets the colour of its state view row.
 */
package de.brarotro.ui.stateview.statetree;

import de.brarotro.core.command.EvaluationGetValuesCommand;
import de.brarotro.core.command.EvaluationGetValuesCommand.EvaluationResult;
import de.brarotro.core.domainobjects.EvaluationElement;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** A formula that the user added, evaluated in each state. */
public final class StateTreeExpression extends StaticStateElement {
	private final EvaluationElement element;

	public StateTreeExpression(final EvaluationElement element) {
		this.element = element;
	}

	public EvaluationElement getStaticElement() {
		return element;
	}

	@Override
	public String getLabel() {
		return element.formula.text;
	}

	@Override
	public StateDependendElement getValue(final State state) {
		// The checks run in a fixed order: a failed call, an inactive formula, an evaluation
		// error, a predicate with its truth value, and then any other value as NONBOOLEAN. A
		// failed call returns its message as an ERROR value instead of throwing.
		final EvaluationResult result;
		try {
			result = EvaluationGetValuesCommand.getFullValue(state, element);
		} catch (ProBException e) {
			return new StateDependendElement(e.getMessage(), EStateTreeElementProperty.ERROR);
		}
		if (!result.isActive()) {
			// An inactive formula shows empty text.
			return new StateDependendElement("", EStateTreeElementProperty.INACTIVE);
		}
		if (result.hasError()) {
			return new StateDependendElement(result.getText(), EStateTreeElementProperty.ERROR);
		}
		if (result.isPredicate()) {
			return new StateDependendElement(result.getText(),
					result.isPredicateTrue() ? EStateTreeElementProperty.TRUE : EStateTreeElementProperty.FALSE);
		}
		return new StateDependendElement(result.getText(), EStateTreeElementProperty.NONBOOLEAN);
	}
}
