/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** Counts the states and transitions computed so far. */
public final class ComputeCoverageCommand {

	/** The counts, as "name:count" entries. */
	public static final class ComputeCoverageResult {
		private final int nodes;
		private final int transitions;
		private final List<String> nodeCounts;
		private final List<String> ops;
		private final List<String> uncovered;

		ComputeCoverageResult(final int nodes, final int transitions, final List<String> nodeCounts,
				final List<String> ops, final List<String> uncovered) {
			this.nodes = nodes;
			this.transitions = transitions;
			this.nodeCounts = nodeCounts;
			this.ops = ops;
			this.uncovered = uncovered;
		}

		public int getTotalNumberOfNodes() {
			return nodes;
		}

		public int getTotalNumberOfTransitions() {
			return transitions;
		}

		public List<String> getNodes() {
			return nodeCounts;
		}

		public List<String> getOps() {
			return ops;
		}

		public List<String> getUncovered() {
			return uncovered;
		}
	}

	private ComputeCoverageCommand() {
	}

	public static ComputeCoverageResult getCoverage(final Animator animator) throws ProBException {
		final Map<String, Integer> kinds = new LinkedHashMap<>();
		final Map<String, Integer> ops = new LinkedHashMap<>();
		int transitions = 0;
		final List<State> states = animator.getStates();
		for (State s : states) {
			final String kind = !s.isInitialized() ? "not_initialised" : s.isInvariantViolated()
					? "invariant_violated" : s.getComputedOperations() == null ? "open" : "processed";
			kinds.merge(kind, 1, Integer::sum);
			if (s.getComputedOperations() != null) {
				for (Operation op : s.getComputedOperations()) {
					ops.merge(op.getName(), 1, Integer::sum);
					transitions++;
				}
			}
		}
		final List<String> nodeCounts = new ArrayList<>();
		nodeCounts.add("total:" + states.size());
		kinds.forEach((k, v) -> nodeCounts.add(k + ":" + v));
		final List<String> opCounts = new ArrayList<>();
		ops.forEach((k, v) -> opCounts.add(k + ":" + v));
		final List<String> uncovered = new ArrayList<>();
		for (String event : animator.getModel().events.keySet()) {
			if (!ops.containsKey(event)) {
				uncovered.add(event);
			}
		}
		return new ComputeCoverageResult(states.size(), transitions, nodeCounts, opCounts, uncovered);
	}
}
