/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

/** A state of the history and the operation taken from it to the next item (null for the last). */
public final class HistoryItem {
	private final State state;
	Operation operation;

	HistoryItem(final State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public Operation getOperation() {
		return operation;
	}
}
