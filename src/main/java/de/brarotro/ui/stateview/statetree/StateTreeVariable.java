/*
 * Shows one model value as a row of the state view: the label is the name, and the value is looked
 * up by that name in the state's raw values.
 */
package de.brarotro.ui.stateview.statetree;

import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.State;

/** A constant or variable of the model. */
public final class StateTreeVariable extends StaticStateElement {
	private final String name;

	public StateTreeVariable(final String name) {
		this.name = name;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public StateDependendElement getValue(final State state) {
		// A name the state lacks gives an empty, inactive cell, while a name present but mapped to
		// null gives an error cell, so the two cases stay apart.
		if (!state.getRawValues().containsKey(name)) {
			return new StateDependendElement("", EStateTreeElementProperty.INACTIVE);
		}
		final Object value = state.getRawValues().get(name);
		return value == null ? new StateDependendElement("no value", EStateTreeElementProperty.ERROR)
				: new StateDependendElement(Formula.text(value), EStateTreeElementProperty.NONBOOLEAN);
	}
}
