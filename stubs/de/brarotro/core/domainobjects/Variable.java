/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

/** An identifier of the model with its value in a state. */
public final class Variable {
	private final String identifier;
	private final String value;

	public Variable(final String identifier, final String value) {
		this.identifier = identifier;
		this.value = value;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getValue() {
		return value;
	}
}
