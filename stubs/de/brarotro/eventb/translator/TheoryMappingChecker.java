/* Stand-in for the modelling platform's theory translator, which cannot be had: a small working replacement. */
package de.brarotro.eventb.translator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import de.brarotro.eventb.translator.TheoryMappingFiles.Theory;

/** Checks the text of a mapping file line by line. */
public final class TheoryMappingChecker {

	/** A problem on a line (from 1) with its character range in the text, or start -1 for the whole line. */
	public static final class Problem {
		public enum Severity {
			ERROR, WARNING
		}

		public final String message;
		public final int line;
		public final int start;
		public final int end;
		public final Severity severity;

		Problem(final String message, final int line, final int start, final int end, final Severity severity) {
			this.message = message;
			this.line = line;
			this.start = start;
			this.end = end;
			this.severity = severity;
		}
	}

	private TheoryMappingChecker() {
	}

	/**
	 * The problems of the mapping file of the named theory: lines that are no mapping, operators
	 * the theory lacks (when it is known), operators mapped twice and tags the animator does not know.
	 */
	public static List<Problem> check(final String text, final String theoryName, final Theory theory,
			final boolean theoryKnown, final TheoryMappingTemplate tags) {
		final List<Problem> problems = new ArrayList<>();
		if (theoryKnown && theory == null) {
			problems.add(new Problem("The theory " + theoryName + " can not be read: the operators are not checked", 1,
					-1, -1, Problem.Severity.WARNING));
		}
		final Set<String> seen = new HashSet<>();
		int offset = 0;
		int number = 0;
		for (String line : text.split("\n", -1)) {
			number++;
			final String content = TheoryMappingFiles.withoutComment(line, "//");
			final String trimmed = content.trim();
			final int at = offset + content.indexOf(trimmed);
			offset += line.length() + 1;
			if (trimmed.isEmpty()) {
				continue;
			}
			final Matcher m = TheoryMappingFiles.MAPPING.matcher(trimmed);
			if (!m.matches()) {
				problems.add(new Problem("Expected: operator \"NAME\" internal {TAG}", number, at,
						at + trimmed.length(), Problem.Severity.ERROR));
				continue;
			}
			final String name = m.group(1);
			final String tag = m.group(2).trim();
			if (theory != null && theory.operators.stream().map(o -> o.name).noneMatch(name::equals)) {
				problems.add(new Problem("The theory " + theory.name + " has no axiomatic operator or type " + name,
						number, at + m.start(1), at + m.end(1), Problem.Severity.ERROR));
			} else if (!seen.add(name)) {
				problems.add(new Problem(name + " is mapped twice", number, at + m.start(1), at + m.end(1),
						Problem.Severity.WARNING));
			}
			if (tags != null && !tags.knows(tag)) {
				problems.add(new Problem("Unknown tag {" + tag + "}", number, at + m.start(2), at + m.end(2),
						Problem.Severity.ERROR));
			}
		}
		return problems;
	}
}
