package de.brarotro.ui.ltl;

import de.be4.ltl.core.parser.LtlParseException;
import de.brarotro.core.Animator;

/** How a malformed LTL formula is told to the user. */
public final class LtlErrors {
	private LtlErrors() {
	}

	/**
	 * The message of the parse error with the column where it stopped; with showPosition, the
	 * formula follows with a caret under that column.
	 */
	public static String describe(final Animator animator, final String formula, final LtlParseException e,
			final boolean showPosition) {
		final StringBuilder sb = new StringBuilder("Syntax error in the LTL formula at column ")
				.append(e.getColumn()).append(": ").append(e.getMessage());
		if (showPosition) {
			sb.append("\n  ").append(formula).append("\n  ")
					.append(" ".repeat(Math.max(0, Math.min(e.getColumn(), formula.length() + 1) - 1))).append('^');
		}
		return sb.toString();
	}
}
