/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

import java.util.List;

/** The event names and identifiers of the loaded model. */
public final class MachineDescription {
	private final List<String> eventNames;
	private final List<String> identifiers;

	public MachineDescription(final List<String> eventNames, final List<String> identifiers) {
		this.eventNames = eventNames;
		this.identifiers = identifiers;
	}

	public List<String> getEventNames() {
		return eventNames;
	}

	public List<String> getIdentifiers() {
		return identifiers;
	}
}
