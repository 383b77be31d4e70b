/*
 * Parses JSON by recursive descent over one string, with a shared cursor pos that every reader
 * method moves past what it consumed. It also writes the same kinds of values back as indented
 * text. parse reads one value and allows only whitespace after it. Every error reports the 1-based
 * character where reading stopped. One instance serves a single parse call.
 */
package de.brarotro.ui.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON: objects become ordered maps, arrays lists, numbers Long or Double,
 * and true, false and null Boolean and null.
 */
public final class Json {
	private final String text;
	private int pos;

	private Json(final String text) {
		this.text = text;
	}

	/** @throws IllegalArgumentException when the text is no valid JSON */
	public static Object parse(final String text) {
		final Json json = new Json(text);
		final Object value = json.value();
		json.skip();
		if (json.pos < text.length()) {
			throw json.error("unexpected text after the value");
		}
		return value;
	}

	private IllegalArgumentException error(final String message) {
		// pos counts from 0, so an error on the first character reads "at character 1".
		return new IllegalArgumentException(message + " at character " + (pos + 1));
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private void expect(final char c) {
		skip();
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw error("'" + c + "' expected");
		}
		pos++;
	}

	private Object value() {
		skip();
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		final char c = text.charAt(pos);
		if (c == '{') {
			pos++;
			final Map<String, Object> map = new LinkedHashMap<>();
			skip();
			if (pos < text.length() && text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			do {
				// string() skips no whitespace itself and demands a quote right at the cursor, so
				// the skip is needed here.
				skip();
				final String key = string();
				expect(':');
				map.put(key, value());
				// In the loop condition, pos++ >= 0 is always true and only steps past the comma,
				// so another member is read after each comma. A trailing comma, as in {"a":1,},
				// then fails in string() with "string expected".
				skip();
			} while (pos < text.length() && text.charAt(pos) == ',' && pos++ >= 0);
			expect('}');
			return map;
		}
		if (c == '[') {
			pos++;
			final List<Object> list = new ArrayList<>();
			skip();
			if (pos < text.length() && text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			do {
				list.add(value());
				skip();
			} while (pos < text.length() && text.charAt(pos) == ',' && pos++ >= 0);
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		// Words are matched as prefixes, so "truex" yields true and the rest then fails as
		// trailing text or as a missing separator.
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return "null".equals(word) ? null : Boolean.valueOf(word);
			}
		}
		final int start = pos;
		// A number is first gathered as any run of these characters and checked only by the
		// conversion below, so "1-2" or "." gets through to here and is rejected there.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		final String number = text.substring(start, pos);
		try {
			// An optional minus and digits alone give a Long, so 3.0 or 1e2 give a Double. Digits
			// beyond the range of long throw and end in the error below.
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		} catch (NumberFormatException e) {
			// The cursor goes back to where the run began, so the error points there. An empty
			// run, as for a stray ']' after a comma, also lands here.
			pos = start;
			throw error("unexpected '" + c + "'");
		}
	}

	private String string() {
		if (pos >= text.length() || text.charAt(pos) != '"') {
			throw error("string expected");
		}
		pos++;
		final StringBuilder sb = new StringBuilder();
		while (pos < text.length() && text.charAt(pos) != '"') {
			char c = text.charAt(pos++);
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 't':
					c = '\t';
					break;
				case 'r':
					c = '\r';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error("bad escape");
					}
					c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					pos += 4;
					break;
				// Any other escaped character stands for itself, which covers \", \\ and \/.
				default:
					break;
				}
			}
			sb.append(c);
		}
		if (pos >= text.length()) {
			throw error("unterminated string");
		}
		pos++;
		return sb.toString();
	}

	/** The JSON text of a value of the kinds that parse gives, indented by two spaces. */
	public static String write(final Object value) {
		final StringBuilder sb = new StringBuilder();
		write(value, "", sb);
		// The text ends with a newline after the outer value.
		return sb.append('\n').toString();
	}

	private static void write(final Object value, final String indent, final StringBuilder sb) {
		if (value instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>) value;
			sb.append('{');
			String sep = "\n";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				sb.append(sep).append(indent).append("  ");
				quote(String.valueOf(e.getKey()), sb);
				sb.append(": ");
				write(e.getValue(), indent + "  ", sb);
				sep = ",\n";
			}
			// An empty map or list comes out as {} or [] with nothing between the brackets.
			sb.append(map.isEmpty() ? "" : "\n" + indent).append('}');
		} else if (value instanceof List) {
			final List<?> list = (List<?>) value;
			sb.append('[');
			String sep = "\n";
			for (Object o : list) {
				sb.append(sep).append(indent).append("  ");
				write(o, indent + "  ", sb);
				sep = ",\n";
			}
			sb.append(list.isEmpty() ? "" : "\n" + indent).append(']');
		} else if (value instanceof String) {
			quote((String) value, sb);
		} else {
			// Numbers and booleans are written through their text form, and a null value as null.
			sb.append(value);
		}
	}

	private static void quote(final String s, final StringBuilder sb) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
