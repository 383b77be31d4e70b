/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

import java.util.List;

/** A transition between two states: an event with its parameter values. */
public final class Operation {
	private final String name;
	private final List<String> arguments;
	private final String source;
	private final String destination;

	public Operation(final String name, final List<String> arguments, final String source, final String destination) {
		this.name = name;
		this.arguments = arguments;
		this.source = source;
		this.destination = destination;
	}

	public String getName() {
		return name;
	}

	public List<String> getArguments() {
		return arguments;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	@Override
	public String toString() {
		return arguments.isEmpty() ? name : name + "(" + String.join(",", arguments) + ")";
	}
}
