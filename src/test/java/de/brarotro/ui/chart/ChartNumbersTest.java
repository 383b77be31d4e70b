/*
 * Exercises the chart's number helpers: tick placement, tick and tooltip labels, parsing, natural
 * sorting and shortening. It also paints a chart onto an off-screen image and checks that dragging
 * pans the view by the distance from the press point, with a repaint between two moves.
 */
package de.brarotro.ui.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import de.brarotro.ui.Ui;

public class ChartNumbersTest {

	@Test
	public void axesGetRoundTicksWithLabelsOfTheirPrecision() {
		// the y axis of whole values from 0 to 7 with about six ticks
		assertArrayEquals(new double[] { 0, 2, 4, 6 }, ChartNumbers.ticks(0, 7, 6, true), 0);
		// Over 0..1 with about six ticks wanted, the step is 0.2, giving six ticks that include
		// both ends.
		final double[] ticks = ChartNumbers.ticks(0, 1, 6, false);
		assertArrayEquals(new double[] { 0, 0.2, 0.4, 0.6, 0.8, 1 }, ticks, 1e-9);
		// Labels take the precision of the tick step: one decimal for a 0.2 step. A whole value
		// such as 1 shows no decimals.
		assertEquals("0.6", ChartNumbers.number(ticks[3], ticks));
		assertEquals("1", ChartNumbers.number(ticks[5], ticks));
		// a tooltip's value, without ticks
		assertEquals("2.500", ChartNumbers.number(2.5, null));
		// A zero-width range gives just its value, and a NaN range gives no ticks at all.
		assertArrayEquals(new double[] { 5 }, ChartNumbers.ticks(5, 5, 6, true), 0);
		assertEquals(0, ChartNumbers.ticks(Double.NaN, Double.NaN, 6, true).length);
	}

	@Test
	public void valuesAreReadAndCategoriesSortedByTheirNumbers() {
		// Surrounding spaces and the Unicode minus sign are accepted. A set literal is not a
		// number and gives NaN.
		assertEquals(-2.5, ChartNumbers.parse(" \u22122.5 "), 0);
		assertTrue(Double.isNaN(ChartNumbers.parse("{1, 2}")));
		// Digit runs compare by value, so s2 comes before s10. The duplicate s2 and the null entry
		// are dropped.
		assertEquals(List.of("red", "s2", "s10"), ChartNumbers.naturallySorted(Arrays.asList("s10", "s2", "red", "s2", null)));
		// The result, ellipsis included, is four characters long.
		assertEquals("abc\u2026", ChartNumbers.shorten("abcdef", 4));
	}

	@Test
	public void draggingShiftsTheChartByTheDistanceFromThePress() throws Exception {
		final Shell shell = new Shell(Display.getDefault());
		final Image image = new Image(shell.getDisplay(), 500, 300);
		final GC gc = new GC(image);
		try {
			final ChartCanvas canvas = new ChartCanvas(shell);
			// One series of eleven points from 0 to 10. The first paint sets up xMin and the view
			// range that the drag shifts.
			canvas.showData(new ChartCanvas.Data(11, 10, new String[0],
					List.of(new ChartCanvas.Series("x", 0, new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, null, null)),
					null), "");
			canvas.paint(gc, 500, 300, true);
			final double start = Ui.<Double>get(canvas, "xMin");
			mouse(canvas, SWT.MouseDown, 250);
			mouse(canvas, SWT.MouseMove, 240);
			// first is the shift of the view's start after moving 10 pixels from the press.
			final double first = Ui.<double[]>get(canvas, "view")[0] - start;
			// a repaint between the moves, as on screen
			canvas.paint(gc, 500, 300, true);
			mouse(canvas, SWT.MouseMove, 230);
			// The second move is 20 pixels from the press, so the shift must be twice the first.
			// Adding the press distance to the already shifted view would give three times.
			assertEquals(2 * first, Ui.<double[]>get(canvas, "view")[0] - start, 1e-9);
		} finally {
			gc.dispose();
			image.dispose();
			shell.dispose();
		}
	}

	/**
	 * A left-button event at y = 150, the middle of the 300-pixel-high image.
	 */
	private static void mouse(final ChartCanvas canvas, final int type, final int x) {
		final Event event = new Event();
		event.button = 1;
		event.x = x;
		event.y = 150;
		canvas.notifyListeners(type, event);
	}
}
