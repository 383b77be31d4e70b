package de.brarotro.ui.chart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Axis ticks, number labels, shortened labels and the number values of the chart. */
final class ChartNumbers {
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
	private static final Pattern DIGITS = Pattern.compile("(\\D*)(\\d+)(.*)");

	private ChartNumbers() {
	}

	/**
	 * About count ticks from min to max at a step of 1, 2 or 5 times a power of ten; for
	 * integral values the step is whole.
	 */
	static double[] ticks(final double min, final double max, final int count, final boolean integral) {
		if (Double.isNaN(min) || Double.isNaN(max) || max < min) {
			return new double[0];
		}
		if (max == min) {
			return new double[] { min };
		}
		final double raw = (max - min) / Math.max(1, count);
		final double power = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = power * (raw / power <= 1 ? 1 : raw / power <= 2 ? 2 : raw / power <= 5 ? 5 : 10);
		if (integral) {
			step = Math.max(1, Math.round(step));
		}
		final List<Double> ticks = new ArrayList<>();
		for (double t = Math.ceil(min / step) * step; t <= max + step * 1e-9; t += step) {
			ticks.add(Math.abs(t) < step * 1e-9 ? 0 : t);
		}
		final double[] result = new double[ticks.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ticks.get(i);
		}
		return result;
	}

	/** The label of a value: with as many decimals as the spacing of the ticks needs. */
	static String number(final double value, final double[] ticks) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		int decimals = 3;
		if (ticks != null && ticks.length > 1) {
			final double step = Math.abs(ticks[1] - ticks[0]);
			decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)));
		}
		return String.format("%." + decimals + "f", value);
	}

	/** The text, cut to at most max characters with an ellipsis. */
	static String shorten(final String text, final int max) {
		return text == null || text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "\u2026";
	}

	/** The number that the text shows, or NaN when it is no number. */
	static double parse(final String text) {
		final String t = text.trim().replace('\u2212', '-');
		return NUMBER.matcher(t).matches() ? Double.parseDouble(t) : Double.NaN;
	}

	/** The distinct texts, those with the same prefix ordered by their number, others alphabetically. */
	static List<String> naturallySorted(final Collection<String> texts) {
		final List<String> result = new ArrayList<>(new LinkedHashSet<>(texts));
		result.remove(null);
		result.sort((a, b) -> {
			final Matcher ma = DIGITS.matcher(a);
			final Matcher mb = DIGITS.matcher(b);
			if (ma.matches() && mb.matches() && ma.group(1).equals(mb.group(1)) && ma.group(2).length() < 18
					&& mb.group(2).length() < 18) {
				final int c = Long.compare(Long.parseLong(ma.group(2)), Long.parseLong(mb.group(2)));
				if (c != 0) {
					return c;
				}
			}
			return a.compareTo(b);
		});
		return result;
	}
}
