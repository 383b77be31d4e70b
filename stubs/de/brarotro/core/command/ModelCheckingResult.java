/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

/** The outcome of a model checking call and the size of the state space. */
public final class ModelCheckingResult<R> {
	private final R result;
	private final int numStates;
	private final int numTransitions;
	private final int processedTotal;
	final int processedInCall;

	ModelCheckingResult(final R result, final int numStates, final int numTransitions, final int processedTotal,
			final int processedInCall) {
		this.result = result;
		this.numStates = numStates;
		this.numTransitions = numTransitions;
		this.processedTotal = processedTotal;
		this.processedInCall = processedInCall;
	}

	public R getResult() {
		return result;
	}

	public int getNumStates() {
		return numStates;
	}

	public int getNumTransitions() {
		return numTransitions;
	}

	public int getProcessedTotal() {
		return processedTotal;
	}
}
