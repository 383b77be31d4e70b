package de.brarotro.ui.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChartNumbersTest {

	@Test
	public void axesGetRoundTicksWithLabelsOfTheirPrecision() {
		// the y axis of whole values from 0 to 7 with about six ticks
		assertArrayEquals(new double[] { 0, 2, 4, 6 }, ChartNumbers.ticks(0, 7, 6, true), 0);
		final double[] ticks = ChartNumbers.ticks(0, 1, 6, false);
		assertArrayEquals(new double[] { 0, 0.2, 0.4, 0.6, 0.8, 1 }, ticks, 1e-9);
		assertEquals("0.6", ChartNumbers.number(ticks[3], ticks));
		assertEquals("1", ChartNumbers.number(ticks[5], ticks));
		// a tooltip's value, without ticks
		assertEquals("2.500", ChartNumbers.number(2.5, null));
		assertArrayEquals(new double[] { 5 }, ChartNumbers.ticks(5, 5, 6, true), 0);
		assertEquals(0, ChartNumbers.ticks(Double.NaN, Double.NaN, 6, true).length);
	}

	@Test
	public void valuesAreReadAndCategoriesSortedByTheirNumbers() {
		assertEquals(-2.5, ChartNumbers.parse(" \u22122.5 "), 0);
		assertTrue(Double.isNaN(ChartNumbers.parse("{1, 2}")));
		assertEquals(List.of("red", "s2", "s10"), ChartNumbers.naturallySorted(Arrays.asList("s10", "s2", "red", "s2", null)));
		assertEquals("abc\u2026", ChartNumbers.shorten("abcdef", 4));
	}
}
