/* Stand-in for the LTL parser, which cannot be had: a small working replacement. */
package de.be4.ltl.core.parser;

import de.brarotro.core.Formula;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.prolog.term.PrologTerm;

/**
 * Parses LTL formulas: G, F and X, not, &amp;, or, =&gt; over atoms {PREDICATE}, [EVENT], true
 * and false, with parentheses. The term's tree is the {@link Node} of the formula.
 */
public class LtlParser {

	/** A node of the formula: an operator with its operands, or an atom. */
	public static final class Node {
		public final String op;
		public final Node[] args;
		public final Formula predicate;
		public final String text;

		Node(final String op, final String text, final Formula predicate, final Node... args) {
			this.op = op;
			this.text = text;
			this.predicate = predicate;
			this.args = args;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private String input;
	private int pos;

	public LtlParser(final LanguageDependendAnimationPart part) {
	}

	/** @param stateId the state where checking starts */
	public PrologTerm generatePrologTerm(final String formula, final String stateId) throws LtlParseException {
		input = formula;
		pos = 0;
		final Node node = implication();
		skip();
		if (pos < input.length()) {
			throw new LtlParseException("unexpected '" + input.charAt(pos) + "'", pos + 1);
		}
		return new PrologTerm(formula, node);
	}

	private void skip() {
		while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
			pos++;
		}
	}

	private boolean take(final String token) {
		skip();
		if (input.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private Node implication() throws LtlParseException {
		final int start = pos;
		final Node left = or();
		if (take("=>")) {
			final Node right = implication();
			return new Node("=>", input.substring(start, pos).trim(), null, left, right);
		}
		return left;
	}

	private Node or() throws LtlParseException {
		final int start = pos;
		Node left = and();
		while (take("or")) {
			final Node right = and();
			left = new Node("or", input.substring(start, pos).trim(), null, left, right);
		}
		return left;
	}

	private Node and() throws LtlParseException {
		final int start = pos;
		Node left = unary();
		while (take("&")) {
			final Node right = unary();
			left = new Node("&", input.substring(start, pos).trim(), null, left, right);
		}
		return left;
	}

	private Node unary() throws LtlParseException {
		skip();
		final int start = pos;
		// Only G, F, X and not are parsed as temporal or unary operators in this stub, and no
		// binary temporal operator is read; the ProB LTL parser also accepts others, such as U for
		// until.
		for (String op : new String[] { "G", "F", "X", "not" }) {
			if (input.startsWith(op, pos) && !(op.equals("not") && pos + 3 < input.length()
					&& Character.isLetterOrDigit(input.charAt(pos + 3)))) {
				pos += op.length();
				final Node arg = unary();
				return new Node(op, input.substring(start, pos).trim(), null, arg);
			}
		}
		if (take("(")) {
			final Node inner = implication();
			if (!take(")")) {
				throw new LtlParseException("')' expected", pos + 1);
			}
			return inner;
		}
		if (take("true") || take("false")) {
			final String text = input.substring(start, pos).trim();
			return new Node(text, text, null);
		}
		if (take("{") || take("[")) {
			final char close = input.charAt(pos - 1) == '{' ? '}' : ']';
			final int end = input.indexOf(close, pos);
			if (end < 0) {
				throw new LtlParseException("'" + close + "' expected", input.length() + 1);
			}
			final String inner = input.substring(pos, end).trim();
			final int at = pos;
			pos = end + 1;
			if (close == ']') {
				return new Node("[]", inner, null);
			}
			try {
				final Formula predicate = Formula.parse(inner);
				if (!predicate.isPredicate()) {
					throw new LtlParseException("a predicate is expected in {" + inner + "}", at + 1);
				}
				return new Node("{}", inner, predicate);
			} catch (ProBParseException e) {
				throw new LtlParseException(e.getMessage(), at + 1);
			}
		}
		throw new LtlParseException(pos < input.length() ? "unexpected '" + input.charAt(pos) + "'"
				: "unexpected end of the formula", pos + 1);
	}
}
