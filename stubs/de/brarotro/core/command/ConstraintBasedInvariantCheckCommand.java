/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** Looks for an event that leads from a state satisfying the invariant to one violating it. */
public final class ConstraintBasedInvariantCheckCommand implements Command {
	public enum ResultType {
		VIOLATION_FOUND, NO_VIOLATION_FOUND, INTERRUPTED
	}

	/** The event, the step to its source state and the step that violates the invariant. */
	public static final class InvariantCheckCounterExample {
		private final String eventName;
		private final Operation step1;
		private final Operation step2;

		InvariantCheckCounterExample(final String eventName, final Operation step1, final Operation step2) {
			this.eventName = eventName;
			this.step1 = step1;
			this.step2 = step2;
		}

		public String getEventName() {
			return eventName;
		}

		public Operation getStep1() {
			return step1;
		}

		public Operation getStep2() {
			return step2;
		}
	}

	private final Collection<String> events;
	private ResultType result;
	private final List<InvariantCheckCounterExample> counterExamples = new ArrayList<>();

	/** @param events the events to check, null for all */
	public ConstraintBasedInvariantCheckCommand(final Collection<String> events) {
		this.events = events;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		final ExploredStates explored = new ExploredStates(animator);
		for (State s : explored.states) {
			if (!animator.invariantHolds(s)) {
				continue;
			}
			for (Operation op : s.getEnabledOperations()) {
				if ((events == null || events.contains(op.getName()))
						&& animator.getState(op.getDestination()).isInvariantViolated()) {
					counterExamples.add(new InvariantCheckCounterExample(op.getName(), ExploredStates.jumpTo(s), op));
				}
			}
		}
		result = !counterExamples.isEmpty() ? ResultType.VIOLATION_FOUND
				: explored.interrupted ? ResultType.INTERRUPTED : ResultType.NO_VIOLATION_FOUND;
	}

	public ResultType getResult() {
		return result;
	}

	public List<InvariantCheckCounterExample> getCounterExamples() {
		return counterExamples;
	}
}
