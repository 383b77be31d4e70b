/*
 * Draws a step-indexed history of numeric data sets as line charts on an SWT canvas, either
 * together in one panel or one panel per data set, and turns mouse input into hovering, step
 * selection, zooming and panning. showData stores a Data snapshot and paint lays out the legend,
 * panels, ticks and axis labels from it. paint also records the plot rectangle, the painted x
 * interval, the panel rectangles and their y ranges, which toX, fromX, toY and the mouse handlers
 * read afterwards, so hit testing reflects the last painted frame. The view interval, the hovered
 * step and the drag state are shared between the listeners and painting, and changes to view or
 * hover request a redraw.
 */
package de.brarotro.ui.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Draws the chart panels and lets the user explore them: hovering shows the values of all
 * shown data sets at a history step, clicking reports that step to the step listener, the mouse
 * wheel and dragging zoom and scroll the x axis, and a double click shows everything again.
 * Everything is drawn by hand with SWT.
 */
final class ChartCanvas extends Canvas {

	/** A single data set. {@code values} holds the numbers, {@code texts} a label per step and
	 * {@code categories} the labels of the integer values, if there are any.
	 * {@code NaN} values are gaps. */
	static final class Series {
		final String label;
		/**
		 * Palette index that wraps modulo COLOURS, so with eight colours an index of 9 picks the
		 * second colour.
		 */
		final int colour;
		/**
		 * Indexed by history step and may be shorter than Data.steps; drawing stops at its length
		 * and later steps show "no value" in the tooltip.
		 */
		final double[] values;
		/**
		 * Optional per-step tooltip text; a null array or a null entry falls back to the formatted
		 * number.
		 */
		final String[] texts;
		/**
		 * When all data sets of a panel have equal lists, y values are read as indexes into this
		 * list and the axis is labelled with its entries.
		 */
		final List<String> categories;

		Series(final String label, final int colour, final double[] values, final String[] texts,
				final List<String> categories) {
			this.label = label;
			this.colour = colour;
			this.values = values;
			this.texts = texts;
			this.categories = categories;
		}
	}

	/** Everything needed to paint one frame. */
	static final class Data {
		/**
		 * Zero steps makes paint draw only the message.
		 */
		final int steps;
		/**
		 * Steps after this one are drawn dotted with hollow markers; a negative value hides the
		 * dashed current-step line.
		 */
		final int current;
		/**
		 * Event text per step for the tooltip; a shorter array just leaves later steps without an
		 * event.
		 */
		final String[] events;
		final List<Series> series;
		/** The variable used as x coordinate, or {@code null} when the history step is used. */
		final Series x;

		Data(final int steps, final int current, final String[] events,
				final List<Series> series, final Series x) {
			this.steps = steps;
			this.current = current;
			this.events = events;
			this.series = series;
			this.x = x;
		}
	}

	/**
	 * Palette for light backgrounds; DARK holds brighter variants, and both are indexed by the
	 * same i up to COLOURS, so they need the same length.
	 */
	private static final RGB[] LIGHT = { new RGB(0x1f, 0x77, 0xb4), new RGB(0xff, 0x7f, 0x0e), new RGB(0x2c, 0xa0,
			0x2c), new RGB(0xd6, 0x27, 0x28), new RGB(0x94, 0x67, 0xbd), new RGB(0x8c, 0x56, 0x4b),
			new RGB(0xe3, 0x77, 0xc2), new RGB(0x17, 0xbe, 0xcf) };
	private static final RGB[] DARK = { new RGB(0x64, 0xaa, 0xf0), new RGB(0xff, 0xa0, 0x50), new RGB(0x6e, 0xd2, 0x6e),
			new RGB(0xff, 0x6e, 0x6e), new RGB(0xbe, 0x96, 0xf0), new RGB(0xc8, 0x96, 0x82), new RGB(0xf5, 0x96, 0xd7),
			new RGB(0x50, 0xdc, 0xeb) };

	static final int COLOURS = LIGHT.length;

	/**
	 * Owned colours, created in createColours and disposed in disposeColours, unlike the system
	 * colours below.
	 */
	private final Color[] colours = new Color[COLOURS];
	private Color grid;
	private Color background;
	private Color foreground;
	private Data data;
	private String message = "";
	private boolean stepLines = true;
	private boolean separate;
	/** The currently shown x interval; {@code null} shows everything. */
	private double[] view;
	/** The hovered step or -1. */
	private int hover = -1;
	/**
	 * Set on a left button press and cleared on release; non-null means a press or drag is in
	 * progress.
	 */
	private Point dragStart;
	/**
	 * Copy of view at press time, or the painted interval when not zoomed, so each drag step is
	 * computed from the press position rather than added up.
	 */
	private double[] dragView;
	/**
	 * Becomes true once the mouse moves more than 3 px horizontally; a drag suppresses the step
	 * click on release.
	 */
	private boolean dragged;
	/**
	 * A no-op default, so a click before setStepListener is simply ignored.
	 */
	private IntConsumer stepListener = step -> {
		// nothing to do
	};
	// results of the last paint, used for interaction
	private Rectangle plot = new Rectangle(0, 0, 0, 0);
	/**
	 * The interval actually painted after the degenerate-range guard; toX and fromX map against
	 * it.
	 */
	private double xMin;
	private double xMax;
	/** Y range of each panel as low and high end. */
	private final List<double[]> panelRanges = new ArrayList<>();
	private final List<Rectangle> panels = new ArrayList<>();

	ChartCanvas(final Composite parent) {
		// Double buffering avoids flicker, since every hover change repaints the whole canvas.
		super(parent, SWT.DOUBLE_BUFFERED);
		createColours();
		addPaintListener(event -> {
			final Rectangle area = getClientArea();
			paint(event.gc, area.width, area.height, true);
		});
		addListener(SWT.Dispose, event -> disposeColours());
		addListener(SWT.MouseMove, event -> mouseMoved(event.x, event.y));
		addListener(SWT.MouseExit, event -> {
			// Hover is kept while dragging, so the marks do not vanish when the pointer briefly
			// leaves.
			if (dragStart == null) {
				setHover(-1);
			}
		});
		addListener(SWT.MouseDown, event -> {
			if (event.button == 1) {
				dragStart = new Point(event.x, event.y);
				// Cloned so that panning, which replaces view, cannot alter the base interval.
				dragView = view == null ? new double[] { xMin, xMax } : view.clone();
				dragged = false;
			}
		});
		addListener(SWT.MouseUp, event -> {
			if (event.button == 1 && dragStart != null) {
				final boolean wasDrag = dragged;
				dragStart = null;
				// Only a single click selects; the second press of a double click resets the view
				// instead.
				if (!wasDrag && hover >= 0 && event.count == 1) {
					stepListener.accept(hover);
				}
			}
		});
		addListener(SWT.MouseDoubleClick, event -> {
			view = null;
			redraw();
		});
		addListener(SWT.MouseWheel, event -> zoom(event.x, event.count));
		// Field initialisers run before the constructor body, so settingsListener is already set
		// here despite being declared below.
		getDisplay().addListener(SWT.Settings, settingsListener);
		// The listener is registered on the Display, which outlives the canvas, so it has to be
		// removed on dispose.
		addListener(SWT.Dispose, event -> getDisplay().removeListener(SWT.Settings, settingsListener));
	}

	/** Recreates the colours when the theme changes. */
	private final Listener settingsListener = event -> {
		if (!isDisposed()) {
			disposeColours();
			createColours();
			redraw();
		}
	};
	/** Maximum number of labelled ticks on a categorical axis. */
	private static final int MAX_CATEGORY_TICKS = 12;

	private void createColours() {
		final Display display = getDisplay();
		background = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		foreground = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		final RGB bg = background.getRGB();
		// Weighted brightness with weights 0.299, 0.587 and 0.114; white gives 255 (light
		// palette), grey (43, 43, 43) gives 43 and so the dark palette.
		final boolean dark = (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128;
		for (int i = 0; i < COLOURS; i++) {
			colours[i] = new Color(display, dark ? DARK[i] : LIGHT[i]);
		}
		final RGB fg = foreground.getRGB();
		// Grid colour lies 15% of the way to the foreground; white to black gives 255 - 255 * 0.15
		// = 216.75, truncated to 216.
		grid = new Color(display, mix(bg, fg, 0.15));
	}

	private static RGB mix(final RGB a, final RGB b, final double share) {
		// Linear interpolation per channel, truncated towards zero.
		return new RGB((int) (a.red + (b.red - a.red) * share), (int) (a.green + (b.green - a.green) * share),
				(int) (a.blue + (b.blue - a.blue) * share));
	}

	/**
	 * Only the owned colours are released; background and foreground are system colours, which SWT
	 * does not allow to be disposed.
	 */
	private void disposeColours() {
		for (int i = 0; i < COLOURS; i++) {
			if (colours[i] != null) {
				colours[i].dispose();
			}
		}
		if (grid != null) {
			grid.dispose();
		}
	}

	Color colour(final int index) {
		return colours[index % COLOURS];
	}

	void setStepListener(final IntConsumer listener) {
		this.stepListener = listener;
	}

	void showData(final Data data, final String message) {
		// The zoom survives only when both frames use the history step or an x variable with the
		// same label; otherwise the old interval belongs to another axis and is dropped.
		final boolean sameAxis = this.data != null && data != null && (this.data.x == null ? data.x == null
				: data.x != null && this.data.x.label.equals(data.x.label));
		this.data = data;
		this.message = message == null ? "" : message;
		if (!sameAxis) {
			view = null;
		}
		// The hovered step may not exist in the new data, so hover is reset.
		hover = -1;
		redraw();
	}

	void setStepLines(final boolean stepLines) {
		this.stepLines = stepLines;
		redraw();
	}

	void setSeparate(final boolean separate) {
		this.separate = separate;
		redraw();
	}

	/** Draws the chart into the given graphics context; {@code interactive} adds the hover marks
	 * and the tooltip. */
	void paint(final GC gc, final int width, final int height, final boolean interactive) {
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setBackground(background);
		gc.setForeground(foreground);
		gc.setFont(getFont());
		gc.fillRectangle(0, 0, width, height);
		// Cleared before any early return so that the hit-testing lists always describe this
		// frame.
		panels.clear();
		panelRanges.clear();
		final List<Series> shown = data == null ? new ArrayList<>() : data.series;
		if (data == null || data.steps == 0 || shown.isEmpty()) {
			drawMessage(gc, width, height, message.isEmpty() ? "Nothing to show." : message);
			return;
		}
		final int lineHeight = gc.getFontMetrics().getHeight();
		// x range
		final double[] fullX = fullXRange();
		if (view == null) {
			xMin = fullX[0];
			xMax = fullX[1];
		} else {
			xMin = view[0];
			xMax = view[1];
		}
		// Guards toX and fromX against division by zero when the interval has no width.
		if (xMax <= xMin) {
			xMax = xMin + 1;
		}
		// the panels
		final List<List<Series>> panelSeries = new ArrayList<>();
		if (separate) {
			for (final Series s : shown) {
				final List<Series> one = new ArrayList<>();
				one.add(s);
				panelSeries.add(one);
			}
		} else {
			panelSeries.add(shown);
		}
		final List<double[]> yTicks = new ArrayList<>();
		int labelWidth = 0;
		for (final List<Series> group : panelSeries) {
			final double[] range = yRange(group);
			panelRanges.add(range);
			final List<String> categories = categories(group);
			// Categorical panels with at most 12 categories get one tick per category; others get
			// numeric ticks, 3 per panel when stacked and 6 otherwise.
			final double[] ticks = categories != null && categories.size() <= MAX_CATEGORY_TICKS
					? categoryTicks(categories.size())
					: ChartNumbers.ticks(range[0], range[1], separate && panelSeries.size() > 1 ? 3 : 6,
							integral(group));
			yTicks.add(ticks);
			for (final double t : ticks) {
				// The widest label of all panels sets one shared left edge, so the panels line up.
				labelWidth = Math.max(labelWidth, gc.textExtent(yLabel(group, t, ticks)).x);
			}
		}
		// the legend
		int top = 6;
		// The legend is only needed in combined mode; separate panels carry their own label.
		if (!separate) {
			top = drawLegend(gc, shown, 8, 4, width - 16) + 6;
		}
		final int left = labelWidth + 12;
		// Leaves room for two text lines below the plot, the tick labels and the axis title.
		final int bottom = height - lineHeight * 2 - 6;
		final int right = width - 14;
		plot = new Rectangle(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
		if (plot.width < 20 || plot.height < 20) {
			drawMessage(gc, width, height, "The view is too small.");
			return;
		}
		final int gap = separate ? 8 : 0;
		final int n = panelSeries.size();
		// Panel height after the gaps; a 300 px plot with 3 panels and 8 px gaps gives (300 - 16)
		// / 3 = 94 px each.
		final int panelHeight = (plot.height - gap * (n - 1)) / n;
		// About one x tick per 70 px, at least 2.
		final double[] xTicks = ChartNumbers.ticks(xMin, xMax, Math.max(2, plot.width / 70),
				data.x == null || integral(Collections.singletonList(data.x)));
		for (int p = 0; p < n; p++) {
			final Rectangle panel = new Rectangle(plot.x, plot.y + p * (panelHeight + gap), plot.width, panelHeight);
			panels.add(panel);
			drawPanel(gc, panel, panelSeries.get(p), panelRanges.get(p), yTicks.get(p), xTicks, interactive);
		}
		// x axis labels
		gc.setForeground(foreground);
		for (final double t : xTicks) {
			final int px = toX(t);
			final String text = data.x == null ? ChartNumbers.number(t, xTicks)
					: yLabel(Collections.singletonList(data.x), t, xTicks);
			final int w = gc.textExtent(text).x;
			gc.drawText(text, px - w / 2, plot.y + plot.height + 3, true);
		}
		final String axis = data.x == null ? "history step" : data.x.label;
		final int w = gc.textExtent(axis).x;
		gc.drawText(axis, plot.x + (plot.width - w) / 2, plot.y + plot.height + 3 + lineHeight, true);
		if (interactive && hover >= 0) {
			drawTooltip(gc, width, height);
		}
	}

	private void drawMessage(final GC gc, final int width, final int height, final String text) {
		gc.setForeground(foreground);
		final Point size = gc.textExtent(text, SWT.DRAW_DELIMITER);
		gc.drawText(text, Math.max(4, (width - size.x) / 2), Math.max(4, (height - size.y) / 2),
				SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT);
	}

	/** Draws the legend from the top left, wrapping in rows, and returns the bottom of its last row. */
	private int drawLegend(final GC gc, final List<Series> shown, final int x0, final int y0, final int width) {
		final int lineHeight = gc.getFontMetrics().getHeight();
		int x = x0;
		int y = y0;
		for (final Series s : shown) {
			final String text = ChartNumbers.shorten(s.label, 40);
			final int w = 22 + gc.textExtent(text).x + 14;
			if (x > x0 && x + w > x0 + width) {
				x = x0;
				y += lineHeight + 2;
			}
			gc.setForeground(colour(s.colour));
			gc.setLineWidth(2);
			gc.drawLine(x, y + lineHeight / 2, x + 16, y + lineHeight / 2);
			gc.setLineWidth(1);
			gc.setForeground(foreground);
			gc.drawText(text, x + 22, y, true);
			x += w;
		}
		return y + lineHeight;
	}

	private void drawPanel(final GC gc, final Rectangle panel, final List<Series> group, final double[] range,
			final double[] yTicks, final double[] xTicks, final boolean interactive) {
		final int lineHeight = gc.getFontMetrics().getHeight();
		// grid
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);
		for (final double t : yTicks) {
			final int py = toY(t, panel, range);
			gc.setForeground(grid);
			gc.drawLine(panel.x, py, panel.x + panel.width, py);
			gc.setForeground(foreground);
			final String text = yLabel(group, t, yTicks);
			gc.drawText(text, panel.x - 6 - gc.textExtent(text).x, py - lineHeight / 2, true);
		}
		gc.setForeground(grid);
		for (final double t : xTicks) {
			final int px = toX(t);
			gc.drawLine(px, panel.y, px, panel.y + panel.height);
		}
		gc.setForeground(foreground);
		gc.drawRectangle(panel.x, panel.y, panel.width, panel.height);
		if (separate) {
			final Series s = group.get(0);
			gc.setForeground(colour(s.colour));
			gc.drawText(ChartNumbers.shorten(s.label, 60), panel.x + 6, panel.y + 2, true);
		}
		// data is clipped to the panel
		final Rectangle clip = new Rectangle(panel.x + 1, panel.y + 1, panel.width - 1, panel.height - 1);
		gc.setClipping(clip);
		// The dashed current-step line only makes sense when x is the history step.
		if (data.x == null && data.current >= 0) {
			final int px = toX(data.current);
			gc.setForeground(foreground);
			gc.setLineStyle(SWT.LINE_DASH);
			gc.drawLine(px, panel.y, px, panel.y + panel.height);
			gc.setLineStyle(SWT.LINE_SOLID);
		}
		if (interactive && hover >= 0 && data.x == null) {
			gc.setForeground(grid);
			gc.setLineWidth(3);
			final int px = toX(hover);
			gc.drawLine(px, panel.y, px, panel.y + panel.height);
			gc.setLineWidth(1);
		}
		for (final Series s : group) {
			drawSeries(gc, s, panel, range, interactive);
		}
		// Clipping is reset so later text, such as the x labels and tooltip, is not cut off.
		gc.setClipping((Rectangle) null);
	}

	private void drawSeries(final GC gc, final Series s, final Rectangle panel, final double[] range,
			final boolean interactive) {
		final Color colour = colour(s.colour);
		gc.setForeground(colour);
		gc.setBackground(colour);
		gc.setLineWidth(2);
		final double[] y = s.values;
		final int steps = Math.min(data.steps, y.length);
		// Markers always show for an x variable, otherwise only when steps are at least 7 px
		// apart; a 700 px plot over an interval 100 wide gives exactly 7 px.
		final boolean markers = data.x != null || plot.width / Math.max(1.0, xMax - xMin) >= 7;
		int lastX = 0;
		int lastY = 0;
		boolean hasLast = false;
		for (int i = 0; i < steps; i++) {
			final double xv = xValue(i);
			if (Double.isNaN(y[i]) || Double.isNaN(xv)) {
				// A NaN ends the line, so the next valid point starts a new one instead of
				// bridging the gap.
				hasLast = false;
				continue;
			}
			final int px = toX(xv);
			final int py = toY(y[i], panel, range);
			if (hasLast) {
				// lines into the future are dotted
				gc.setLineStyle(i > data.current ? SWT.LINE_DOT : SWT.LINE_SOLID);
				// Step lines hold the previous value until the next step, first horizontally then
				// vertically; with an x variable points are joined directly.
				if (stepLines && data.x == null) {
					gc.drawLine(lastX, lastY, px, lastY);
					gc.drawLine(px, lastY, px, py);
				} else {
					gc.drawLine(lastX, lastY, px, py);
				}
				gc.setLineStyle(SWT.LINE_SOLID);
			}
			// Besides the usual cases, an isolated point with no drawn neighbour on either side
			// gets a marker so it stays visible.
			if (markers || i == data.current || (i == hover && interactive) || !hasLast
					&& (i + 1 >= steps || Double.isNaN(y[i + 1]))) {
				marker(gc, px, py, i, interactive);
			}
			lastX = px;
			lastY = py;
			hasLast = true;
		}
		gc.setLineWidth(1);
	}

	private void marker(final GC gc, final int px, final int py, final int step, final boolean interactive) {
		// Current or hovered step gets a ring with a dot, steps after the current one a hollow
		// circle, earlier ones a filled dot.
		if (step == data.current || interactive && step == hover) {
			gc.setLineWidth(2);
			gc.drawOval(px - 5, py - 5, 10, 10);
			gc.fillOval(px - 2, py - 2, 5, 5);
		} else if (step > data.current) {
			gc.setLineWidth(1);
			gc.drawOval(px - 3, py - 3, 6, 6);
		} else {
			gc.fillOval(px - 3, py - 3, 6, 6);
		}
		// Restores the 2 px width that drawSeries uses for its lines.
		gc.setLineWidth(2);
	}

	private void drawTooltip(final GC gc, final int width, final int height) {
		final List<String> lines = new ArrayList<>();
		final List<Color> lineColours = new ArrayList<>();
		// Steps beyond the events array show no event text.
		final String event = hover < data.events.length ? data.events[hover] : "";
		lines.add("Step " + hover + (hover == data.current ? " (current)" : hover > data.current ? " (after the current step)" : "")
				+ (event.isEmpty() ? "" : ", after " + ChartNumbers.shorten(event, 60)));
		lineColours.add(null);
		if (data.x != null) {
			lines.add(ChartNumbers.shorten(data.x.label, 40) + " = " + text(data.x, hover));
			lineColours.add(null);
		}
		for (final Series s : data.series) {
			lines.add(ChartNumbers.shorten(s.label, 40) + " = " + text(s, hover));
			lineColours.add(colour(s.colour));
		}
		lines.add(hover == data.current ? "" : "Click: go to this step");
		lineColours.add(null);
		final Display display = getDisplay();
		final int lineHeight = gc.getFontMetrics().getHeight();
		int w = 0;
		for (final String line : lines) {
			w = Math.max(w, gc.textExtent(line).x);
		}
		// Room for the 6 px left padding, the 14 px colour swatch and a right margin.
		w += 28;
		final int h = lines.size() * lineHeight + 8;
		// Placed right of the hovered point and flipped to its left when it would leave the
		// canvas.
		int x = hoverX() + 14;
		if (x + w > width - 2) {
			x = Math.max(2, hoverX() - 14 - w);
		}
		int y = plot.y + 6;
		if (y + h > height - 2) {
			y = Math.max(2, height - 2 - h);
		}
		gc.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		gc.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		gc.fillRectangle(x, y, w, h);
		gc.drawRectangle(x, y, w, h);
		for (int i = 0; i < lines.size(); i++) {
			final int ly = y + 4 + i * lineHeight;
			if (lineColours.get(i) != null) {
				gc.setBackground(lineColours.get(i));
				gc.fillRectangle(x + 6, ly + lineHeight / 2 - 4, 9, 9);
			}
			gc.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			gc.drawText(lines.get(i), x + 6 + (lineColours.get(i) != null ? 14 : 0), ly, true);
		}
	}

	private static String text(final Series s, final int step) {
		if (s.texts != null && step < s.texts.length && s.texts[step] != null) {
			return ChartNumbers.shorten(s.texts[step], 60);
		}
		return step < s.values.length && !Double.isNaN(s.values[step])
				? ChartNumbers.number(s.values[step], null)
				: "no value";
	}

	/**
	 * Without an x variable the step itself is the x value; steps beyond the variable's values
	 * become NaN and are skipped.
	 */
	private double xValue(final int step) {
		if (data.x == null) {
			return step;
		}
		return step < data.x.values.length ? data.x.values[step] : Double.NaN;
	}

	private double[] fullXRange() {
		if (data.x == null) {
			// The history axis spans 0 to steps - 1, with at least 1 so a single step still has
			// width.
			return new double[] { 0, Math.max(1, data.steps - 1) };
		}
		final double[] r = range(data.x.values);
		if (Double.isNaN(r[0])) {
			return new double[] { 0, 1 };
		}
		final double pad = (r[1] - r[0]) * 0.03;
		// An x variable is padded by 3%: values 10 to 110 give 7 to 113, and a constant value v
		// gives v - 1 to v + 1.
		return r[1] > r[0] ? new double[] { r[0] - pad, r[1] + pad } : new double[] { r[0] - 1, r[0] + 1 };
	}

	private static double[] range(final double[] values) {
		double min = Double.NaN;
		double max = Double.NaN;
		for (final double v : values) {
			// NaN and infinite values are skipped; if nothing remains both ends stay NaN, which
			// callers test for.
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				continue;
			}
			if (Double.isNaN(min) || v < min) {
				min = v;
			}
			if (Double.isNaN(max) || v > max) {
				max = v;
			}
		}
		return new double[] { min, max };
	}

	private static double[] yRange(final List<Series> group) {
		final List<String> categories = categories(group);
		if (categories != null) {
			// padding around the first and last category
			final double pad = Math.max(0.15, (categories.size() - 1) * 0.06);
			return new double[] { -pad, categories.size() - 1 + pad };
		}
		double min = Double.NaN;
		double max = Double.NaN;
		for (final Series s : group) {
			final double[] r = range(s.values);
			if (Double.isNaN(r[0])) {
				continue;
			}
			min = Double.isNaN(min) ? r[0] : Math.min(min, r[0]);
			max = Double.isNaN(max) ? r[1] : Math.max(max, r[1]);
		}
		if (Double.isNaN(min)) {
			return new double[] { 0, 1 };
		}
		if (max - min < 1e-12) {
			// A flat series at 50 gets d = 5 and spans 45 to 55; near zero, d is at least 1.
			final double d = Math.max(1, Math.abs(min) * 0.1);
			return new double[] { min - d, max + d };
		}
		// Otherwise both ends are widened by 6% of the span.
		final double pad = (max - min) * 0.06;
		return new double[] { min - pad, max + pad };
	}

	private static boolean integral(final List<Series> group) {
		for (final Series s : group) {
			for (final double v : s.values) {
				// NaN gaps are ignored; any single fractional value makes the whole group
				// non-integral.
				if (!Double.isNaN(v) && v != Math.rint(v)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The categories shared by all data sets of the group, or {@code null} when the group is empty
	 * or a data set has none or different ones. */
	static List<String> categories(final List<Series> group) {
		if (group.isEmpty()) {
			return null;
		}
		final List<String> categories = group.get(0).categories;
		for (final Series s : group) {
			// Compared with equals against the first data set's list, so equal lists from
			// different objects still count as shared.
			if (s.categories == null || !s.categories.equals(categories)) {
				return null;
			}
		}
		return categories;
	}

	private static double[] categoryTicks(final int n) {
		final double[] ticks = new double[n];
		for (int i = 0; i < n; i++) {
			ticks[i] = i;
		}
		return ticks;
	}

	private int toX(final double x) {
		// Linear mapping of the x interval onto the plot width; fromX below is its unrounded
		// inverse.
		return plot.x + (int) Math.round((x - xMin) / (xMax - xMin) * plot.width);
	}

	private double fromX(final int px) {
		return xMin + (px - plot.x) * (xMax - xMin) / plot.width;
	}

	private static int toY(final double y, final Rectangle panel, final double[] range) {
		// Subtracted from the panel bottom because screen y grows downwards.
		return panel.y + panel.height
				- (int) Math.round((y - range[0]) / (range[1] - range[0]) * panel.height);
	}

	/** The x position of the hovered step, for the tooltip. */
	private int hoverX() {
		if (hover < 0) {
			return 0;
		}
		final double xv = xValue(hover);
		// A hovered step without an x value pins the tooltip to the plot's left edge.
		return Double.isNaN(xv) ? plot.x : toX(xv);
	}

	private static String yLabel(final List<Series> group, final double t, final double[] ticks) {
		final List<String> categories = categories(group);
		if (categories != null) {
			final long i = Math.round(t);
			// Only whole tick values inside the list get a category name; a tick of 2.5 or -1 gets
			// an empty label.
			return i != t || i < 0 || i >= categories.size() ? "" : ChartNumbers.shorten(categories.get((int) i), 20);
		}
		return ChartNumbers.number(t, ticks);
	}

	private void mouseMoved(final int x, final int y) {
		if (data == null || data.steps == 0 || data.series.isEmpty() || plot.width < 2) {
			return;
		}
		if (dragStart != null) {
			// A horizontal move of more than 3 px turns the press into a drag.
			if (Math.abs(x - dragStart.x) > 3) {
				dragged = true;
			}
			if (dragged) {
				final double[] base = dragView;
				// Pixels are converted with the base interval; a view of 0 to 100 on 500 px
				// dragged 50 px left shifts by 10, giving 10 to 110.
				final double shift = (dragStart.x - x) * (base[1] - base[0]) / plot.width;
				view = new double[] { base[0] + shift, base[1] + shift };
				redraw();
			}
			return;
		}
		// Hovering accepts 10 px beyond the plot's sides but nothing above or below it.
		if (x < plot.x - 10 || x > plot.x + plot.width + 10 || y < plot.y || y > plot.y + plot.height) {
			setHover(-1);
			return;
		}
		setHover(nearestStep(x, y));
	}

	/** The step whose point is closest to the mouse or -1. Without an x variable the nearest
	 *  step by x is used, with one the closest point of all data sets. */
	private int nearestStep(final int x, final int y) {
		if (data.x == null) {
			final int step = (int) Math.round(fromX(x));
			// Rounded to the closest step and clamped to existing steps, so points just past the
			// ends still hover the first or last step.
			return Math.max(0, Math.min(data.steps - 1, step));
		}
		int best = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int p = 0; p < panels.size(); p++) {
			// In separate mode panel p shows only data set p, matching how paint grouped them.
			final List<Series> group = separate ? data.series.subList(p, p + 1) : data.series;
			for (final Series s : group) {
				for (int i = 0; i < Math.min(data.steps, s.values.length); i++) {
					final double xv = xValue(i);
					if (Double.isNaN(xv) || Double.isNaN(s.values[i])) {
						continue;
					}
					final double dx = toX(xv) - x;
					final double dy = toY(s.values[i], panels.get(p), panelRanges.get(p)) - y;
					final double d = dx * dx + dy * dy;
					if (d < bestDistance) {
						bestDistance = d;
						best = i;
					}
				}
			}
		}
		// do not react unless the mouse is somewhere close to a point
		return bestDistance <= 30 * 30 ? best : -1;
	}

	private void setHover(final int step) {
		if (step != hover) {
			hover = step;
			// The hand cursor signals that a click selects the hovered step.
			setCursor(step >= 0 ? getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
			redraw();
		}
	}

	private void zoom(final int x, final int count) {
		if (data == null || plot.width < 2 || count == 0) {
			return;
		}
		// A positive wheel count narrows the interval to 80% around the mouse, otherwise widens it
		// by 1.25; view 0 to 100 with the mouse at 50 becomes 10 to 90.
		final double factor = count > 0 ? 0.8 : 1.25;
		final double centre = fromX(Math.max(plot.x, Math.min(plot.x + plot.width, x)));
		double min = centre - (centre - xMin) * factor;
		double max = centre + (xMax - centre) * factor;
		final double[] full = fullXRange();
		// Zooming out to the full width or beyond drops back to showing everything.
		if (max - min >= full[1] - full[0]) {
			view = null;
		} else {
			// The history axis is never zoomed to less than two steps, keeping the step rounding
			// in nearestStep meaningful.
			if (data.x == null && max - min < 2) {
				min = centre - 1;
				max = centre + 1;
			}
			view = new double[] { min, max };
		}
		redraw();
	}
}
