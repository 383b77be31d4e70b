/* Stand-in for the animator core, which cannot be had: the formula language of the stand-in. */
package de.brarotro.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import de.brarotro.parserbase.ProBParseException;

/**
 * A parsed expression or predicate over integers, booleans, enumerated
 * elements and finite sets of these, in ASCII or Unicode notation. Values
 * are {@link Long}, {@link Boolean}, {@link String} (an element) and sorted
 * {@link Set}s.
 */
public final class Formula {
	/** The functions that formulas may apply, as in {@code card(S)}. */
	public static final Set<String> FUNCTIONS = Set.of("bool", "card", "max", "min");

	/** An evaluation that has no value (unknown identifier, division by zero, wrong types). */
	public static final class EvalError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EvalError(final String message) {
			super(message);
		}
	}

	/** The order of values in sets: integers, booleans, elements, sets. */
	public static final Comparator<Object> ORDER = new Comparator<Object>() {
		@Override
		public int compare(final Object a, final Object b) {
			final int ra = rank(a);
			final int rb = rank(b);
			if (ra != rb) {
				return Integer.compare(ra, rb);
			}
			if (a instanceof Set) {
				final Set<?> sa = (Set<?>) a;
				final Set<?> sb = (Set<?>) b;
				if (sa.size() != sb.size()) {
					return Integer.compare(sa.size(), sb.size());
				}
				for (Iterator<?> i = sa.iterator(), j = sb.iterator(); i.hasNext();) {
					final int c = compare(i.next(), j.next());
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
			return a instanceof Long ? ((Long) a).compareTo((Long) b)
					: a instanceof Boolean ? ((Boolean) a).compareTo((Boolean) b) : ((String) a).compareTo((String) b);
		}

		private int rank(final Object o) {
			return o instanceof Long ? 0 : o instanceof Boolean ? 1 : o instanceof String ? 2 : 3;
		}
	};

	private static final Set<String> PREDICATE_OPS = Set.of("=>", "<=>", "or", "&", "not", "=", "/=", "<", "<=",
			">", ">=", ":", "/:", "<:", "true", "false");

	private final String op;
	private final Object value;
	private final List<Formula> args;
	/** The text the formula was parsed from. */
	private String source;

	private Formula(final String op, final Object value, final List<Formula> args) {
		this.op = op;
		this.value = value;
		this.args = args;
	}

	/** Parses the text; the result is a predicate or an expression, see {@link #isPredicate()}. */
	public static Formula parse(final String text) throws ProBParseException {
		final Parser p = new Parser(text);
		final Formula f = p.implication();
		if (p.pos < p.tokens.size()) {
			throw new ProBParseException("Parse error at '" + p.tokens.get(p.pos) + "' in " + text);
		}
		f.source = text;
		return f;
	}

	@Override
	public String toString() {
		return source != null ? source : op;
	}

	public boolean isPredicate() {
		return PREDICATE_OPS.contains(op);
	}

	/** The identifiers that the formula names. */
	public Set<String> identifiers() {
		final Set<String> result = new LinkedHashSet<>();
		collect(result);
		return result;
	}

	private void collect(final Set<String> result) {
		if (op.equals("id")) {
			result.add((String) value);
		}
		for (Formula f : args) {
			f.collect(result);
		}
	}

	/** The value in the environment; a predicate gives a {@link Boolean}. */
	public Object eval(final Map<String, Object> env) {
		switch (op) {
		case "num":
		case "true":
		case "false":
			return value;
		case "id":
			if (!env.containsKey(value)) {
				if ("BOOL".equals(value)) {
					final Set<Object> bool = new TreeSet<>(ORDER);
					bool.addAll(List.of(false, true));
					return bool;
				}
				throw new EvalError("Unknown identifier " + value);
			}
			return env.get(value);
		case "set": {
			final Set<Object> set = new TreeSet<>(ORDER);
			for (Formula f : args) {
				set.add(f.eval(env));
			}
			return set;
		}
		case "not":
			return !bool(env, 0);
		case "&":
			return bool(env, 0) && bool(env, 1);
		case "or":
			return bool(env, 0) || bool(env, 1);
		case "=>":
			return !bool(env, 0) || bool(env, 1);
		case "<=>":
			return bool(env, 0) == bool(env, 1);
		case "bool":
			return bool(env, 0);
		case "=":
			return ORDER.compare(args.get(0).eval(env), args.get(1).eval(env)) == 0;
		case "/=":
			return ORDER.compare(args.get(0).eval(env), args.get(1).eval(env)) != 0;
		case ":":
			return set(env, 1).contains(args.get(0).eval(env));
		case "/:":
			return !set(env, 1).contains(args.get(0).eval(env));
		case "<:":
			return set(env, 1).containsAll(set(env, 0));
		case "card":
			return (long) set(env, 0).size();
		case "max":
		case "min": {
			final TreeSet<Object> s = set(env, 0);
			if (s.isEmpty() || !(s.first() instanceof Long)) {
				throw new EvalError(op + " of " + text(s));
			}
			return op.equals("max") ? s.last() : s.first();
		}
		case "\\/":
		case "/\\":
		case "\\": {
			final TreeSet<Object> s = new TreeSet<>(set(env, 0));
			final TreeSet<Object> t = set(env, 1);
			if (op.equals("\\/")) {
				s.addAll(t);
			} else if (op.equals("/\\")) {
				s.retainAll(t);
			} else {
				s.removeAll(t);
			}
			return s;
		}
		case "..": {
			final Set<Object> s = new TreeSet<>(ORDER);
			for (long i = integer(env, 0), to = integer(env, 1); i <= to; i++) {
				s.add(i);
			}
			return s;
		}
		case "neg":
			return -integer(env, 0);
		default:
			return arithmetic(env);
		}
	}

	private Object arithmetic(final Map<String, Object> env) {
		final long a = integer(env, 0);
		final long b = integer(env, 1);
		switch (op) {
		case "+":
			return a + b;
		case "-":
			return a - b;
		case "*":
			return a * b;
		case "<":
			return a < b;
		case "<=":
			return a <= b;
		case ">":
			return a > b;
		case ">=":
			return a >= b;
		default:
			if (b == 0) {
				throw new EvalError("Division by zero");
			}
			return op.equals("/") ? a / b : a % b;
		}
	}

	private boolean bool(final Map<String, Object> env, final int i) {
		final Object v = args.get(i).eval(env);
		if (!(v instanceof Boolean)) {
			throw new EvalError("Boolean expected, not " + text(v));
		}
		return (Boolean) v;
	}

	private long integer(final Map<String, Object> env, final int i) {
		final Object v = args.get(i).eval(env);
		if (!(v instanceof Long)) {
			throw new EvalError("Integer expected, not " + text(v));
		}
		return (Long) v;
	}

	@SuppressWarnings("unchecked")
	private TreeSet<Object> set(final Map<String, Object> env, final int i) {
		final Object v = args.get(i).eval(env);
		if (!(v instanceof TreeSet)) {
			throw new EvalError("Set expected, not " + text(v));
		}
		return (TreeSet<Object>) v;
	}

	/** The ASCII text of a value. */
	public static String text(final Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "TRUE" : "FALSE";
		}
		if (value instanceof Set) {
			final StringBuilder sb = new StringBuilder("{");
			for (Object o : (Set<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(text(o));
			}
			return sb.append('}').toString();
		}
		return String.valueOf(value);
	}

	private static final class Parser {
		private static final String[] SYMBOLS = { "<=>", "..", "<=", ">=", "/=", "=>", "/:", "<:", "\\/", "/\\", "=",
				"<", ">", ":", "&", "+", "-", "*", "/", "\\", "(", ")", "{", "}", ",", "\u2264<=", "\u2265>=",
				"\u2260/=", "\u21d2=>", "\u21d4<=>", "\u2208:", "\u2209/:", "\u2286<:", "\u222a\\/", "\u2229/\\",
				"\u2227&", "\u2228or", "\u00acnot", "\u00f7/", "\u2212-" };
		final List<String> tokens = new ArrayList<>();
		int pos;

		Parser(final String text) throws ProBParseException {
			int i = 0;
			outer: while (i < text.length()) {
				final char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (Character.isDigit(c) || Character.isLetter(c) || c == '_') {
					int j = i;
					while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
						j++;
					}
					tokens.add(text.substring(i, j));
					i = j;
				} else {
					for (String s : SYMBOLS) {
						final boolean unicode = s.charAt(0) > 127;
						if (unicode ? c == s.charAt(0) : text.startsWith(s, i)) {
							tokens.add(unicode ? s.substring(1) : s);
							i += unicode ? 1 : s.length();
							continue outer;
						}
					}
					throw new ProBParseException("Unexpected character '" + c + "' in " + text);
				}
			}
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : "";
		}

		private boolean accept(final String token) {
			if (peek().equals(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(final String token) throws ProBParseException {
			if (!accept(token)) {
				throw new ProBParseException("'" + token + "' expected" + (peek().isEmpty() ? " at the end"
						: " at '" + peek() + "'"));
			}
		}

		private static Formula node(final String op, final Formula... args) {
			return new Formula(op, null, List.of(args));
		}

		Formula implication() throws ProBParseException {
			Formula f = disjunction();
			while (peek().equals("=>") || peek().equals("<=>")) {
				f = node(tokens.get(pos++), f, disjunction());
			}
			return f;
		}

		private Formula disjunction() throws ProBParseException {
			Formula f = conjunction();
			while (accept("or")) {
				f = node("or", f, conjunction());
			}
			return f;
		}

		private Formula conjunction() throws ProBParseException {
			Formula f = negation();
			while (accept("&")) {
				f = node("&", f, negation());
			}
			return f;
		}

		private Formula negation() throws ProBParseException {
			return accept("not") ? node("not", negation()) : relation();
		}

		private Formula relation() throws ProBParseException {
			final Formula f = interval();
			final String t = peek();
			if (Set.of("=", "/=", "<", "<=", ">", ">=", ":", "/:", "<:").contains(t)) {
				pos++;
				return node(t, f, interval());
			}
			return f;
		}

		private Formula interval() throws ProBParseException {
			final Formula f = sum();
			return accept("..") ? node("..", f, sum()) : f;
		}

		private Formula sum() throws ProBParseException {
			Formula f = product();
			while (Set.of("+", "-", "\\/", "/\\", "\\").contains(peek())) {
				f = node(tokens.get(pos++), f, product());
			}
			return f;
		}

		private Formula product() throws ProBParseException {
			Formula f = unary();
			while (Set.of("*", "/", "mod").contains(peek())) {
				f = node(tokens.get(pos++), f, unary());
			}
			return f;
		}

		private Formula unary() throws ProBParseException {
			if (accept("-")) {
				return node("neg", unary());
			}
			final String t = peek();
			if (t.isEmpty()) {
				throw new ProBParseException("Unexpected end of the formula");
			}
			pos++;
			if (t.equals("(")) {
				final Formula f = implication();
				expect(")");
				return f;
			}
			if (accept("(")) {
				if (!FUNCTIONS.contains(t)) {
					throw new ProBParseException("Unknown function " + t);
				}
				final Formula f = implication();
				expect(")");
				if (t.equals("bool") != f.isPredicate()) {
					throw new ProBParseException(t + " expects " + (t.equals("bool") ? "a predicate" : "an expression"));
				}
				return node(t, f);
			}
			if (t.equals("{")) {
				final List<Formula> items = new ArrayList<>();
				if (!accept("}")) {
					do {
						items.add(implication());
					} while (accept(","));
					expect("}");
				}
				return new Formula("set", null, items);
			}
			if (Character.isDigit(t.charAt(0))) {
				try {
					return new Formula("num", Long.parseLong(t), List.of());
				} catch (NumberFormatException e) {
					throw new ProBParseException("Not a number: " + t);
				}
			}
			if (t.equals("TRUE") || t.equals("FALSE")) {
				return new Formula("bool", null, List.of(new Formula(t.equals("TRUE") ? "true" : "false",
						t.equals("TRUE"), List.of())));
			}
			if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_' || Set.of("or", "not", "mod").contains(t)) {
				throw new ProBParseException("Unexpected '" + t + "'");
			}
			return new Formula("id", t, List.of());
		}
	}
}
