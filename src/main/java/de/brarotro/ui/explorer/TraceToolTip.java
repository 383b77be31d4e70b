package de.brarotro.ui.explorer;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>
 * Shows the name, the number of steps or the read error, and the description of a trace when
 * hovering over it.
 * </p>
 */
final class TraceToolTip extends DefaultToolTip {

	/**
	 * This is the tree data key marking a tree that already has this tooltip.
	 */
	private static final String KEY = TraceToolTip.class.getName();
	private final Tree tree;

	private TraceToolTip(final Tree tree) {
		// RECREATE builds a fresh tooltip for each area. false lets the tooltip show on hover.
		super(tree, ToolTip.RECREATE, false);
		this.tree = tree;
		setHideOnMouseDown(true);
	}

	/** Installs the tooltip on a tree at most once. */
	static void install(final Tree tree) {
		// The check keeps repeated input changes from stacking several tooltips on one tree.
		if (!tree.isDisposed() && tree.getData(KEY) == null) {
			tree.setData(KEY, new TraceToolTip(tree));
		}
	}

	private TraceNode trace(final Event event) {
		final TreeItem item = tree.getItem(new Point(event.x, event.y));
		// Items that are not traces, such as the Traces node or a component, give null.
		return item != null && item.getData() instanceof TraceNode ? (TraceNode) item.getData() : null;
	}

	@Override
	protected Object getToolTipArea(final Event event) {
		// The item under the cursor is the area, so the tooltip is renewed when moving to another item.
		final TreeItem item = tree.getItem(new Point(event.x, event.y));
		return item != null ? item : super.getToolTipArea(event);
	}

	@Override
	protected boolean shouldCreateToolTip(final Event event) {
		return trace(event) != null && super.shouldCreateToolTip(event);
	}

	@Override
	protected String getText(final Event event) {
		final TraceNode trace = trace(event);
		if (trace == null) {
			return null;
		}
		final TraceFiles.Summary summary = TraceFiles.summary(trace.getFile());
		final StringBuilder text = new StringBuilder(TraceFiles.displayName(trace.getFile()));
		// A negative step count means the file could not be read, and error holds the reason.
		if (summary.steps < 0) {
			text.append("\nThe trace file could not be read: ").append(summary.error);
		} else {
			// 1 gives "1 step"; any other count gives "steps".
			text.append('\n').append(summary.steps).append(summary.steps == 1 ? " step" : " steps");
		}
		if (summary.description != null) {
			text.append('\n').append(summary.description);
		}
		return text.toString();
	}
}
