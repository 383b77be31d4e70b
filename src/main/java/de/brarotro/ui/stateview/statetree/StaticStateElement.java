package de.brarotro.ui.stateview.statetree;

import de.brarotro.core.domainobjects.State;

/** A row of the state view: a label, and a value in each state. */
public abstract class StaticStateElement {

	public abstract String getLabel();

	/** The value in the state, or null when it has none. */
	public abstract StateDependendElement getValue(State state);
}
