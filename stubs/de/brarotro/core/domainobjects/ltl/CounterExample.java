/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects.ltl;

import java.util.List;

import de.brarotro.core.command.LtlCheckingCommand;
import de.brarotro.core.domainobjects.Operation;

/** A path on which an LTL formula does not hold. */
public final class CounterExample {
	private final String formula;
	private final List<Operation> path;
	private final int loopEntry;

	public CounterExample(final LtlCheckingCommand.Result result) {
		formula = result.getFormula();
		path = result.getPath();
		loopEntry = result.getLoopEntry();
	}

	public String getFormula() {
		return formula;
	}

	/** The operations from the root to the last state. */
	public List<Operation> getPath() {
		return path;
	}

	/** The index of the state in the path that the last state loops back to; -1 for a deadlock. */
	public int getLoopEntry() {
		return loopEntry;
	}
}
