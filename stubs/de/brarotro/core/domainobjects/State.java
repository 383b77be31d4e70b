/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.domainobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import de.brarotro.core.Formula;

/** A state of the loaded model: the values of its constants and variables. */
public final class State {
	private final String id;
	private final Map<String, Object> values;
	private final boolean initialized;
	private final boolean invariantViolated;
	private final List<String> errors;
	private final Function<State, List<Operation>> successors;
	private List<Operation> enabled;
	private boolean maxOperationReached;
	private boolean timeoutOccured;

	public State(final String id, final Map<String, Object> values, final boolean initialized,
			final boolean invariantViolated, final List<String> errors,
			final Function<State, List<Operation>> successors) {
		this.id = id;
		this.values = Collections.unmodifiableMap(values);
		this.initialized = initialized;
		this.invariantViolated = invariantViolated;
		this.errors = errors;
		this.successors = successors;
	}

	public String getId() {
		return id;
	}

	/** The values as the formulas of the animator evaluate them. */
	public Map<String, Object> getRawValues() {
		return values;
	}

	public Map<String, Variable> getValues() {
		final Map<String, Variable> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			result.put(e.getKey(), new Variable(e.getKey(), Formula.text(e.getValue())));
		}
		return result;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isInvariantViolated() {
		return invariantViolated;
	}

	public List<String> getStateBasedErrors() {
		return errors;
	}

	public boolean hasStateBasedErrors() {
		return !errors.isEmpty();
	}

	/** The operations enabled in this state, computed when first asked for. */
	public synchronized List<Operation> getEnabledOperations() {
		if (enabled == null) {
			enabled = new ArrayList<>(successors.apply(this));
		}
		return enabled;
	}

	/** The enabled operations when they were computed already, else null. */
	public synchronized List<Operation> getComputedOperations() {
		return enabled;
	}

	/** Set while the enabled operations are computed: whether they were cut short. */
	public void setLimits(final boolean maxOperationReached, final boolean timeoutOccured) {
		this.maxOperationReached = maxOperationReached;
		this.timeoutOccured = timeoutOccured;
	}

	public boolean isMaxOperationReached() {
		getEnabledOperations();
		return maxOperationReached;
	}

	public boolean isTimeoutOccured() {
		getEnabledOperations();
		return timeoutOccured;
	}

	@Override
	public String toString() {
		return id;
	}
}
