/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.parserbase;

import de.brarotro.core.Formula;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.prolog.term.PrologTerm;

/** Parses the formulas of the loaded language into terms for the animator. */
public final class ProBParserBaseAdapter {

	public ProBParserBaseAdapter(final LanguageDependendAnimationPart part) {
	}

	public PrologTerm parsePredicate(final String text, final boolean wrap) throws ProBParseException {
		final Formula f = Formula.parse(text);
		if (!f.isPredicate()) {
			throw new ProBParseException("expecting a predicate, not an expression: " + text);
		}
		return new PrologTerm(text, f);
	}

	public PrologTerm parseExpression(final String text, final boolean wrap) throws ProBParseException {
		final Formula f = Formula.parse(text);
		if (f.isPredicate()) {
			throw new ProBParseException("expecting an expression, not a predicate: " + text);
		}
		return new PrologTerm(text, f);
	}
}
