/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;

/**
 * The tags a theory mapping file may map an operator to: here the functions of the stand-in's
 * formulas. An operator named like one of them maps to it by default.
 */
public final class GetTheoryMappingTargetsCommand implements Command {

	/** The tag that an operator of the given name is mapped to without a line for it. */
	public static final class Default {
		public final String operator;
		public final String tag;

		Default(final String operator, final String tag) {
			this.operator = operator;
			this.tag = tag;
		}
	}

	private final List<String> targets = new ArrayList<>();
	private final List<Default> defaults = new ArrayList<>();

	@Override
	public void run(final Animator animator) {
		targets.clear();
		defaults.clear();
		targets.addAll(new TreeSet<>(Formula.FUNCTIONS));
		for (String target : targets) {
			defaults.add(new Default(target, target));
		}
	}

	public List<String> getTargets() {
		return targets;
	}

	public List<Default> getDefaults() {
		return defaults;
	}
}
