package de.brarotro.ui.eventb;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * Asks the Rodin Explorer navigator view to refresh its labels in every open
 * workbench page, so that label decorations are redrawn.
 */
public final class ExplorerLabels {

	private static final String EXPLORER_ID = "fr.systerel.explorer.navigator.view";

	private ExplorerLabels() {
		// uninstantiatable
	}

	/**
	 * Schedules a refresh of the Explorer's labels on the UI thread; does
	 * nothing if the workbench or its display is not available.
	 */
	public static void refreshLater() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}
		// SWT widgets may only be touched on the UI thread, and callers of refreshLater need not
		// be on it, so the refresh is queued there.
		display.asyncExec(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	/** Runs on the UI thread. */
	private static void refresh() {
		// The workbench can shut down between queuing and running this, so the check is repeated.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		for (final IWorkbenchWindow window : PlatformUI.getWorkbench()
				.getWorkbenchWindows()) {
			for (final IWorkbenchPage page : window.getPages()) {
				final IViewPart part = page.findView(EXPLORER_ID);
				// A null from findView, meaning the view is not open on this page, also fails this
				// test.
				if (!(part instanceof CommonNavigator)) {
					continue;
				}
				final CommonViewer viewer = ((CommonNavigator) part)
						.getCommonViewer();
				if (viewer == null || viewer.getControl() == null
						|| viewer.getControl().isDisposed()) {
					continue;
				}
				// Passing true also updates labels of existing elements, not just structure.
				viewer.refresh(true);
			}
		}
	}
}
