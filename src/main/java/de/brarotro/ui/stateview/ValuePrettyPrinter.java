package de.brarotro.ui.stateview;

import java.util.ArrayList;
import java.util.List;

/**
 * Pretty printer for textual values given as one long, nested term such as
 * {@code {ID98,ID99}} or {@code {(a|->b),(b|->c)}}. This class reflows such
 * a term so that it fits a given width, breaking long braced or bracketed
 * groups across lines and indenting the nested groups.
 *
 * <p>If the input does not parse to the expected balanced structure, it is
 * returned unchanged.</p>
 */
public final class ValuePrettyPrinter {

	/** Indentation added per nesting level. */
	private static final int INDENT = 2;

	private ValuePrettyPrinter() {
	}

	/**
	 * Formats {@code value} so that no line is longer than {@code maxWidth}
	 * (where possible). If the value cannot be parsed, the original string is
	 * returned.
	 */
	public static String prettyPrint(String value, int maxWidth) {
		try {
			Parser parser = new Parser(value);
			List<Node> top = parser.parseSeq('\0');
			// The whole input must have been consumed; anything left over means the term did not
			// parse as a whole, so the original is returned.
			if (parser.pos != value.length()) {
				return value;
			}
			StringBuilder sb = new StringBuilder();
			printSeq(top, 0, maxWidth, false, sb);
			return sb.toString();
		} catch (IllegalArgumentException e) {
			// Unbalanced or unclosed brackets and unterminated strings all end here, leaving the
			// value unformatted.
			return value;
		}
	}

	// --- tree -------------------------------------------------------------

	private interface Node {
		/** Single-line rendering of this node. */
		String flat();
	}

	private static final class Atom implements Node {
		final String text;

		Atom(String text) {
			this.text = text;
		}

		@Override
		public String flat() {
			return text;
		}
	}

	private static final class Group implements Node {
		final char open;

		final char close;

		final List<List<Node>> elements = new ArrayList<>();

		Group(char open, char close) {
			this.open = open;
			this.close = close;
		}

		@Override
		public String flat() {
			StringBuilder sb = new StringBuilder();
			sb.append(open);
			for (int i = 0; i < elements.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(flatSeq(elements.get(i)));
			}
			return sb.append(close).toString();
		}

		/** True for an empty group, i.e. one with a single, empty element. */
		boolean isEmpty() {
			// parseGroup always parses at least one element, so "{}" yields elements [[]] while
			// "{a}" yields [[a]].
			return elements.size() == 1 && elements.get(0).isEmpty();
		}
	}

	private static String flatSeq(List<Node> seq) {
		StringBuilder sb = new StringBuilder();
		for (Node n : seq) {
			sb.append(n.flat());
		}
		return sb.toString();
	}

	// --- parser -------------------------------------------------------------

	/**
	 * Parses a term into a sequence of nodes; inside a group a sequence ends
	 * at a comma or at the group's closing bracket (passed to the recursive
	 * call), at the top level it ends at the end of the input. Strings are
	 * copied verbatim; brackets and commas inside them are ignored.
	 */
	private static final class Parser {
		final String s;

		int pos = 0;

		Parser(String s) {
			this.s = s;
		}

		/** @param close the expected closing bracket, or {@code '\0'} at top level */
		List<Node> parseSeq(char close) {
			List<Node> seq = new ArrayList<>();
			StringBuilder atom = new StringBuilder();
			while (pos < s.length()) {
				char c = s.charAt(pos);
				char opening = closing(c);
				if (opening != '\0') {
					flush(atom, seq);
					seq.add(parseGroup(c, opening));
				} else if (c == ')' || c == '}' || c == ']') {
					if (c != close) {
						throw new IllegalArgumentException("unbalanced");
					}
					break;
				} else if (c == ',' && close != '\0') {
					break;
				} else if (c == '"') {
					readString(atom);
				} else {
					atom.append(c);
					pos++;
				}
			}
			// End of input is normal at top level but an error inside a group, where the closing
			// bracket is still expected.
			if (pos >= s.length() && close != '\0') {
				throw new IllegalArgumentException("unclosed");
			}
			flush(atom, seq);
			return seq;
		}

		/** Parses a group; on entry {@code s.charAt(pos)} is the opening bracket. */
		private Group parseGroup(char open, char close) {
			Group g = new Group(open, close);
			pos++;
			do {
				g.elements.add(parseSeq(close));
			} while (s.charAt(pos++) == ',');
			// s.charAt(pos - 1) is now the closing bracket
			return g;
		}

		/** Copies a quoted string verbatim, brackets and commas included. */
		private void readString(StringBuilder atom) {
			atom.append(s.charAt(pos++));
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				atom.append(c);
				// A backslash copies the next character too, so an escaped quote does not end the
				// string.
				if (c == '\\' && pos < s.length()) {
					atom.append(s.charAt(pos++));
				} else if (c == '"') {
					return;
				}
			}
			throw new IllegalArgumentException("unclosed string");
		}

		private static void flush(StringBuilder atom, List<Node> seq) {
			if (atom.length() > 0) {
				seq.add(new Atom(atom.toString()));
				atom.setLength(0);
			}
		}

		private static char closing(char c) {
			switch (c) {
			case '(':
				return ')';
			case '{':
				return '}';
			case '[':
				return ']';
			default:
				return '\0';
			}
		}
	}

	// --- printing ----------------------------------------------------------

	/**
	 * Appends the nodes of {@code seq}. {@code trimStart} strips leading
	 * whitespace -- used for elements after a line break, so that the re-wrapped
	 * elements of a group are not indented twice.
	 */
	private static void printSeq(List<Node> seq, int indent, int maxWidth, boolean trimStart, StringBuilder sb) {
		boolean first = true;
		for (Node n : seq) {
			if (n instanceof Group) {
				printGroup((Group) n, indent, maxWidth, sb);
			} else {
				String text = ((Atom) n).text;
				// Only the first atom is trimmed, e.g. the element " b" of "{a, b}" starts right
				// after the indentation.
				sb.append(first && trimStart ? text.replaceAll("^\\s+", "") : text);
			}
			first = false;
		}
	}

	/**
	 * Appends {@code g}. It stays on one line if it fits; otherwise its
	 * elements are printed one per line, indented and -- if all of them are
	 * flat -- re-wrapped to fill each line up to {@code maxWidth}.
	 */
	private static void printGroup(Group g, int indent, int maxWidth, StringBuilder sb) {
		String flat = g.flat();
		// Empty groups always stay on one line; the fit is measured from the current column, not
		// from the line start.
		if (g.isEmpty() || column(sb) + flat.length() <= maxWidth) {
			sb.append(flat);
			return;
		}
		// A single element has no comma to break at, so only its nested groups can wrap.
		if (g.elements.size() == 1) {
			// a group with a single element: print it without line breaks around it
			sb.append(g.open);
			printSeq(g.elements.get(0), indent, maxWidth, false, sb);
			sb.append(g.close);
			return;
		}
		String inner = spaces(indent + INDENT);
		sb.append(g.open);
		if (allSimple(g)) {
			sb.append('\n').append(inner);
			for (int i = 0; i < g.elements.size(); i++) {
				// Trimming drops the space that followed the comma in the input, since a separator
				// is re-added below.
				String element = flatSeq(g.elements.get(i)).trim();
				boolean last = i == g.elements.size() - 1;
				if (i > 0) {
					// Reserves one character for the separating space and one for the trailing
					// comma: at column 10, a 5-character element needs 10+1+5+1 = 17 <= maxWidth.
					if (column(sb) + 1 + element.length() + 1 > maxWidth) {
						sb.append('\n').append(inner);
					} else {
						sb.append(' ');
					}
				}
				sb.append(element);
				if (!last) {
					sb.append(',');
				}
			}
		} else {
			for (int i = 0; i < g.elements.size(); i++) {
				sb.append('\n').append(inner);
				printSeq(g.elements.get(i), indent + INDENT, maxWidth, true, sb);
				if (i < g.elements.size() - 1) {
					sb.append(',');
				}
			}
		}
		// The closing bracket goes on its own line at the group's own indentation.
		sb.append('\n').append(spaces(indent)).append(g.close);
	}

	/** True if no element of {@code g} contains a group, i.e. each one is flat. */
	private static boolean allSimple(Group g) {
		for (List<Node> element : g.elements) {
			for (Node n : element) {
				if (n instanceof Group) {
					return false;
				}
			}
		}
		return true;
	}

	/** The number of characters on the current, unfinished line of {@code sb}. */
	private static int column(StringBuilder sb) {
		// With no newline, lastIndexOf gives -1, so the column is the whole length.
		return sb.length() - (sb.lastIndexOf("\n") + 1);
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
