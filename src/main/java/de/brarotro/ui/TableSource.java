package de.brarotro.ui;

import de.brarotro.exceptions.ProBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides rows for the ProB table view.
 */
public interface TableSource {
	/**
	 * A table snapshot.
	 */
	final class Table {
		private final List<List<String>> rows;
		private final String note;

		public Table(List<List<String>> rows, String note) {
			// Copies the outer list and makes it read-only; the inner row lists are still shared
			// with the caller.
			this.rows = Collections.unmodifiableList(new ArrayList<List<String>>(rows));
			this.note = note;
		}

		public List<List<String>> getRows() {
			return rows;
		}

		public String getNote() {
			return note;
		}
	}

	/**
	 * Computes the current table contents.
	 */
	Table compute() throws ProBException;

	/**
	 * Registers a change listener. Does nothing by default.
	 */
	default void addChangeListener(Runnable listener) {
		// optional
	}

	/**
	 * Counterpart of addChangeListener and likewise does nothing by default.
	 */
	default void removeChangeListener(Runnable listener) {
		// optional
	}

	/**
	 * Optional follow-up table, or null if there is none.
	 */
	default String getFollowUpTable() {
		return null;
	}
}
