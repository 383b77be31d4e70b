/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.unicode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Translates the ASCII notation of formulas into the mathematical symbols. */
public final class UnicodeTranslator {
	private static final Map<String, String> SYMBOLS = new LinkedHashMap<>();
	private static final Pattern TOKENS;

	static {
		final String[] pairs = { "<=>", "\u21d4", "|->", "\u21a6", "=>", "\u21d2", "/:", "\u2209", "<:", "\u2286",
				"\\/", "\u222a", "/\\", "\u2229", "/=", "\u2260", "<=", "\u2264", ">=", "\u2265", "&", "\u2227",
				":", "\u2208", "or", "\u2228", "not", "\u00ac", "INTEGER", "\u2124", "NAT", "\u2115" };
		final StringBuilder alternatives = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			SYMBOLS.put(pairs[i], pairs[i + 1]);
			final String quoted = Pattern.quote(pairs[i]);
			alternatives.append(alternatives.length() == 0 ? "" : "|")
					.append(Character.isLetter(pairs[i].charAt(0)) ? "\\b" + quoted + "\\b" : quoted);
		}
		TOKENS = Pattern.compile(alternatives.toString());
	}

	private UnicodeTranslator() {
	}

	public static String toUnicode(final String ascii) {
		final Matcher m = TOKENS.matcher(ascii);
		final StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(SYMBOLS.get(m.group())));
		}
		return m.appendTail(sb).toString();
	}
}
