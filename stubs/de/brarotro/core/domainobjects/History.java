/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.exceptions.ProBException;

/** The states visited by the animation and the position of the current one. */
public final class History {
	private final List<HistoryItem> items = new ArrayList<>();
	private final Runnable moved;
	private int position = -1;

	/** @param moved told after the current position changed */
	public History(final Runnable moved) {
		this.moved = moved;
	}

	/** Takes the operation from the current state to the next one; later items are dropped. */
	public void add(final Operation operation, final State next) {
		synchronized (this) {
			while (items.size() > position + 1) {
				items.remove(items.size() - 1);
			}
			if (position >= 0) {
				items.get(position).operation = operation;
			}
			items.add(new HistoryItem(next));
			position++;
		}
		moved.run();
	}

	public synchronized HistoryItem[] getAllItems() {
		return items.toArray(new HistoryItem[0]);
	}

	public synchronized int getCurrentPosition() {
		return position;
	}

	/** The item at the offset from the current position, or null. */
	public synchronized HistoryItem getHistoryItem(final int offset) {
		final int i = position + offset;
		return i < 0 || i >= items.size() ? null : items.get(i);
	}

	/** The state at the offset from the current position, or null. */
	public State getState(final int offset) {
		final HistoryItem item = getHistoryItem(offset);
		return item == null ? null : item.getState();
	}

	public void gotoPos(final int pos) throws ProBException {
		synchronized (this) {
			if (pos < 0 || pos >= items.size()) {
				throw new ProBException("No position " + pos + " in the history");
			}
			position = pos;
		}
		moved.run();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public synchronized int size() {
		return items.size();
	}
}
