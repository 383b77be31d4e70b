/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.parserbase.ProBParserBaseAdapter;
import de.brarotro.prolog.term.PrologTerm;

/** Parses the formula arguments of table and graph commands. */
public final class CommandFormulas {
	private CommandFormulas() {
	}

	public static PrologTerm parseExpression(final Animator animator, final String text) throws ProBParseException {
		return new ProBParserBaseAdapter(animator.getLanguageDependendPart()).parseExpression(text, false);
	}

	/** A predicate or an expression. */
	public static PrologTerm parseFormula(final Animator animator, final String text) throws ProBParseException {
		final ProBParserBaseAdapter parser = new ProBParserBaseAdapter(animator.getLanguageDependendPart());
		try {
			return parser.parsePredicate(text, false);
		} catch (ProBParseException e) {
			return parser.parseExpression(text, false);
		}
	}
}
