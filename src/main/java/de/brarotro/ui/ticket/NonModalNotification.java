package de.brarotro.ui.ticket;

import de.brarotro.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Shows unobtrusive, auto-dismissing popups in the lower right corner of the
 * main window.
 */
public final class NonModalNotification implements Logger.NonModalNotifier {

	/**
	 * The delay in milliseconds after which a popup closes itself; the check
	 * is repeated as long as the popup is in use.
	 */
	private static final int CLOSE_AFTER_MS = 15000;

	/** The width hint of the message and the details in pixels. */
	private static final int WIDTH = 420;

	/** The distance of the popups from the parent shell borders. */
	private static final int MARGIN = 16;

	/** The vertical gap between stacked popups. */
	private static final int GAP = 6;

	/**
	 * At most this many popups are shown at once. Popups stack upwards from
	 * the lower right corner, and the oldest one is closed when the limit is
	 * reached.
	 */
	private static final int MAX_SHOWN = 4;

	/** The currently open popups, newest last. */
	private final List<Shell> popups = new ArrayList<>();

	/** The messages of the open popups, parallel to {@link #popups}. */
	private final List<String> messages = new ArrayList<>();

	/**
	 * This may be called from any thread. All work is posted to the display thread.
	 */
	public void notify(final String message, final String details) {
		notify(message, details, null, null);
	}

	public void notify(final String message, final String details,
			final String actionLabel, final Runnable action) {
		Display display = Display.getDefault();
		// Without a usable display the notification is dropped.
		if (display == null || display.isDisposed()) {
			return;
		}
		// The popup lists are only touched inside this runnable on the display thread, which is
		// why they are not synchronized.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				show(display, message, details, actionLabel, action);
			}
		});
	}

	private void show(final Display display, final String message,
			final String details, final String actionLabel,
			final Runnable action) {
		// An open popup with the same message is replaced. Only the message is compared, not the
		// details.
		int previous = messages.indexOf(message);
		if (previous >= 0) {
			popups.get(previous).close();
		}
		// The loop ends only because close() disposes the shell and the dispose listener removes
		// it from the lists. Otherwise the size would never shrink.
		while (popups.size() >= MAX_SHOWN) {
			popups.get(0).close();
		}
		Shell parent = parentShell(display);
		// Without a parent, ON_TOP keeps the popup above other windows.
		Shell shell = parent == null
				? new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.TITLE | SWT.CLOSE)
				: new Shell(parent, SWT.TOOL | SWT.TITLE | SWT.CLOSE);
		// The popup is registered before placeAll() so it takes part in the stacking. Its dispose
		// listener keeps both lists parallel and restacks the rest.
		popups.add(shell);
		messages.add(message);
		// A disposed popup leaves the list and the others are placed anew
		shell.addListener(SWT.Dispose, ev -> {
			int index = popups.indexOf(shell);
			if (index >= 0) {
				popups.remove(index);
				messages.remove(index);
				placeAll(parent);
			}
		});
		shell.setText("ProB");
		shell.setLayout(new GridLayout(2, false));

		Label icon = new Label(shell, SWT.NONE);
		icon.setImage(display.getSystemImage(SWT.ICON_WARNING));
		icon.setLayoutData(
				new GridData(SWT.LEFT, SWT.TOP, false, false));

		Label text = new Label(shell, SWT.WRAP);
		text.setText(message);
		GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false);
		textData.widthHint = WIDTH;
		text.setLayoutData(textData);

		// A one-element array lets the link listener and the close timer share a flag they can
		// change.
		final boolean[] expanded = new boolean[1];
		if (details != null) {
			// A link reveals the details below the message box (below the
			// optional action link) and expands the popup upwards
			new Label(shell, SWT.NONE);
			// The empty label above fills the icon column, so the link lines up under the message.
			final Link link = new Link(shell, SWT.NONE);
			link.setText("<a>Show details</a>");
			// The action is added before the details so it sits between the link and the hidden
			// text.
			addAction(shell, actionLabel, action);
			final Text detailText = new Text(shell, SWT.READ_ONLY | SWT.MULTI
					| SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
			detailText.setText(details);
			final GridData detailData = new GridData(SWT.FILL, SWT.FILL, true,
					true, 2, 1);
			detailData.widthHint = WIDTH;
			// The line count is clamped to 4..25, e.g. 2 lines reserve 4 line heights + 8 pixels,
			// and 100 lines reserve 25 plus a scroll bar. Passing -1 keeps trailing empty lines.
			int lines = details.split("\n", -1).length;
			detailData.heightHint = Math.max(4, Math.min(lines, 25))
					* detailText.getLineHeight() + 8;
			// Excluding the hidden text from the layout leaves no blank space while the popup is
			// collapsed.
			detailData.exclude = true;
			detailText.setLayoutData(detailData);
			detailText.setVisible(false);
			link.addListener(SWT.Selection, ev -> {
				expanded[0] = !expanded[0];
				detailData.exclude = !expanded[0];
				detailText.setVisible(expanded[0]);
				link.setText(
						expanded[0] ? "<a>Hide details</a>" : "<a>Show details</a>");
				// The popup grows by its new computed size, and all popups are stacked again.
				placeAll(parent);
			});
		}
		if (details == null) {
			addAction(shell, actionLabel, action);
		}

		placeAll(parent);
		shell.setVisible(true);
		closeLater(display, shell, expanded);
	}

	/**
	 * Adds an optional, clickable action below the message (or below the
	 * details link).
	 */
	private static void addAction(final Shell shell, final String actionLabel,
			final Runnable action) {
		if (actionLabel == null || action == null) {
			return;
		}
		new Label(shell, SWT.NONE);
		Link actionLink = new Link(shell, SWT.NONE);
		actionLink.setText("<a>" + actionLabel + "</a>");
		actionLink.addListener(SWT.Selection, ev -> {
			// The popup closes before the action runs.
			shell.close();
			action.run();
		});
	}

	/**
	 * Closes {@code shell} after {@link #CLOSE_AFTER_MS}: the timer is
	 * re-armed as long as the mouse hovers over the popup, the details view is
	 * expanded, or the popup is the active window.
	 */
	private static void closeLater(final Display display, final Shell shell,
			final boolean[] expanded) {
		display.timerExec(CLOSE_AFTER_MS, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed()) {
					return;
				}
				boolean mouseOver = shell.getBounds()
						.contains(display.getCursorLocation());
				if (expanded[0] || mouseOver
						|| display.getActiveShell() == shell) {
					// The same runnable is re-armed, so the check repeats every CLOSE_AFTER_MS.
					display.timerExec(CLOSE_AFTER_MS, this);
				} else {
					shell.close();
				}
			}
		});
	}

	/**
	 * Stacks all open popups from bottom to top, each one at its current
	 * (possibly just expanded) size, in the lower right corner of the
	 * parent's bounds, or of the primary monitor's client area when there is
	 * no parent.
	 */
	private void placeAll(final Shell parent) {
		// -1 marks that no bottom edge is set yet. It is set from the first popup that is not
		// disposed.
		int y = -1;
		// The list holds the newest popup last, so iterating from the end puts the newest popup at
		// the bottom.
		for (int i = popups.size() - 1; i >= 0; i--) {
			Shell shell = popups.get(i);
			if (shell.isDisposed()) {
				continue;
			}
			Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			Rectangle area = parent == null || parent.isDisposed()
					? shell.getDisplay().getPrimaryMonitor().getClientArea()
					: parent.getBounds();
			if (y < 0) {
				y = area.y + area.height - MARGIN;
			}
			shell.setBounds(area.x + area.width - size.x - MARGIN,
					y - size.y, size.x, size.y);
			shell.layout(true, true);
			// For example, a bottom of 1000 gives a first popup ending at 984. With a height of
			// 100, the next one ends at 984 - 106 = 878.
			y -= size.y + GAP;
		}
	}

	/**
	 * Finds the shell of the workbench window to attach the popups to, or
	 * {@code null} when the workbench is not running (then a plain ON_TOP
	 * shell is used and the popups are placed on the primary monitor).
	 */
	private static Shell parentShell(final Display display) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// The active window may be null, for example when no workbench window has focus. The first
		// window is then used.
		if (window != null && window.getShell() != null
				&& !window.getShell().isDisposed()) {
			return window.getShell();
		}
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		return windows.length > 0 ? windows[0].getShell() : null;
	}
}
