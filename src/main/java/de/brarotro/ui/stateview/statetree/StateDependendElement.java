package de.brarotro.ui.stateview.statetree;

/** The value of a state view row in one state. */
public final class StateDependendElement {
	private final String value;
	private final EStateTreeElementProperty property;

	public StateDependendElement(final String value, final EStateTreeElementProperty property) {
		this.value = value;
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public EStateTreeElementProperty getProperty() {
		return property;
	}
}
