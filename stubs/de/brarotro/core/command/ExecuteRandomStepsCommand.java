/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.List;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** Takes random enabled operations from the current state. */
public final class ExecuteRandomStepsCommand {
	public enum Stop {
		DONE, DEADLOCK, INVARIANT_VIOLATED, CANCELLED
	}

	/** How many steps were taken, the last one, and why the walk stopped. */
	public static final class Outcome {
		public final int steps;
		public final Operation last;
		public final Stop stop;

		Outcome(final int steps, final Operation last, final Stop stop) {
			this.steps = steps;
			this.last = last;
			this.stop = stop;
		}
	}

	private static final Random RANDOM = new Random();

	private ExecuteRandomStepsCommand() {
	}

	public static Outcome execute(final Animator animator, final int count, final IProgressMonitor monitor)
			throws ProBException {
		Operation last = null;
		for (int i = 0; i < count; i++) {
			if (monitor != null && monitor.isCanceled() || animator.isInterrupted()) {
				return new Outcome(i, last, Stop.CANCELLED);
			}
			final State state = animator.getCurrentState();
			if (state.isInvariantViolated()) {
				return new Outcome(i, last, Stop.INVARIANT_VIOLATED);
			}
			final List<Operation> enabled = state.getEnabledOperations();
			if (enabled.isEmpty()) {
				return new Outcome(i, last, Stop.DEADLOCK);
			}
			last = enabled.get(RANDOM.nextInt(enabled.size()));
			ExecuteOperationCommand.executeOperation(animator, last);
		}
		return new Outcome(count, last, Stop.DONE);
	}
}
