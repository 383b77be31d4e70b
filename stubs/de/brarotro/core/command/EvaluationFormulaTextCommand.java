/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.prolog.term.PrologTerm;

/** The kind and text of an inserted formula. */
public final class EvaluationFormulaTextCommand {
	public enum Kind {
		NONE, EXPRESSION, PREDICATE
	}

	private final Kind kind;
	private final String text;

	public EvaluationFormulaTextCommand(final PrologTerm term) {
		kind = term == null ? Kind.NONE : Command.formulaOf(term).isPredicate() ? Kind.PREDICATE : Kind.EXPRESSION;
		text = term == null ? "" : term.text;
	}

	public Kind getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}
}
