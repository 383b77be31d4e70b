/* Stand-in for the LTL parser, which cannot be had: a small working replacement. */
package de.be4.ltl.core.parser;

/** A malformed LTL formula, with the column (from 1) where the parser stopped. */
public class LtlParseException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int column;

	public LtlParseException(final String message, final int column) {
		super(message);
		this.column = column;
	}

	public int getColumn() {
		return column;
	}
}
