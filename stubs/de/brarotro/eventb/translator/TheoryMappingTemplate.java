/* Stand-in for the modelling platform's theory translator, which cannot be had: a small working replacement. */
package de.brarotro.eventb.translator;

import java.util.List;
import java.util.Set;

import de.brarotro.core.command.GetTheoryMappingTargetsCommand.Default;
import de.brarotro.eventb.translator.TheoryMappingFiles.AxiomaticOperator;

/**
 * The text of mapping files: one line {@code operator "NAME" internal {TAG}} per operator, with
 * the animator's default tag where it has one and the tag {@code TODO} where the user must choose.
 */
public final class TheoryMappingTemplate {
	private final List<String> targets;
	private final List<Default> defaults;

	/** The tags and defaults the animator knows, either null when it could not be asked. */
	public TheoryMappingTemplate(final List<String> targets, final List<Default> defaults) {
		this.targets = targets;
		this.defaults = defaults;
	}

	public boolean knowsTargets() {
		return targets != null;
	}

	boolean knows(final String tag) {
		return targets == null || targets.contains(tag);
	}

	/** The animator's default for the operator, or null when it has none. */
	public Default defaultFor(final AxiomaticOperator operator) {
		if (defaults != null) {
			for (Default d : defaults) {
				if (d.operator.equals(operator.name)) {
					return d;
				}
			}
		}
		return null;
	}

	/** The text of a new mapping file for the operators of a theory. */
	public String newFile(final String theory, final String project, final List<AxiomaticOperator> operators,
			final String date) {
		final StringBuilder text = new StringBuilder();
		text.append("// ProB mapping file of theory ").append(theory).append(" (project ").append(project)
				.append("), created ").append(date).append('\n');
		text.append("// Each line maps an axiomatic operator or type: operator \"NAME\" internal {TAG}\n");
		for (AxiomaticOperator operator : operators) {
			line(text, operator);
		}
		return text.toString();
	}

	/** The lines for the operators that are not mapped yet, or null when none is missing. */
	public String additions(final List<AxiomaticOperator> operators, final Set<String> mapped, final String date) {
		final StringBuilder text = new StringBuilder();
		for (AxiomaticOperator operator : operators) {
			if (!mapped.contains(operator.name)) {
				line(text, operator);
			}
		}
		return text.length() == 0 ? null : "\n// Added " + date + '\n' + text;
	}

	private void line(final StringBuilder text, final AxiomaticOperator operator) {
		final Default d = defaultFor(operator);
		text.append("operator \"").append(operator.name).append("\" internal {")
				.append(d == null ? "TODO" : d.tag).append('}')
				.append(d == null ? " // TODO: choose the tag" : "").append('\n');
	}
}
