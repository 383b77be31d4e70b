/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

/** What the model checker looks for. */
public enum ModelCheckingSearchOption {
	find_deadlocks(true), find_invariant_violations(true), find_assertion_violations(true),
	inspect_existing_nodes(true), stop_at_full_coverage(false);

	private final boolean enabledByDefault;

	ModelCheckingSearchOption(final boolean enabledByDefault) {
		this.enabledByDefault = enabledByDefault;
	}

	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}
}
