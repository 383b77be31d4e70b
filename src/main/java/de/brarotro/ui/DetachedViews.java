package de.brarotro.ui;

import de.brarotro.logging.Logger;

import java.util.Arrays;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Helpers for opening ProB views in useful locations when the user requested
 * window-like presentation.
 */
public final class DetachedViews {
	public static final String PREFERENCE = "openViewsDetached";

	/**
	 * IDs of the views that are grouped into one shared detached window; views with other IDs are
	 * never moved by this class.
	 */
	private static final List<String> VIEWS = Arrays.asList(
		"de.brarotro.ui.ConsoleView",
		"de.brarotro.ui.GraphView",
		"de.brarotro.ui.TableView"
	);

	private DetachedViews() {
		// utility
	}

	/**
	 * @return true if the user requested that the ProB views should be opened
	 *         detached when possible
	 */
	public static boolean isEnabled() {
		ProbUiPlugin eventBPlugin = ProbUiPlugin.getDefault();
		if(eventBPlugin != null && eventBPlugin.getPreferenceStore().getBoolean(PREFERENCE)) {
			return true;
		}
		return false;
	}

	/**
	 * Schedules a placeholder move after the SWT event has been processed.
	 *
	 * @param view the newly created view
	 */
	public static void viewCreated(IViewPart view) {
		if(!isEnabled()) {
			return;
		}
		Display display = view.getSite().getShell().getDisplay();
		// Runs later on the UI thread, not during view creation; exceptions are caught so they
		// don't reach the event loop.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					detach(view);
				} catch (RuntimeException | LinkageError e) {
					// Detaching is optional; failures are only logged.
					Logger.info("Could not detach the view " + view.getSite().getId() + ": " + e);
				}
			}
		});
	}

	private static void detach(IViewPart view) {
		IWorkbenchPage page = view.getSite().getPage();
		// The view may have closed before this deferred call runs.
		if(page == null || page.findViewReference(view.getSite().getId()) == null) {
			return;
		}

		MPart part = view.getSite().getService(MPart.class);
		EModelService models = view.getSite().getService(EModelService.class);
		MWindow mainWindow = page.getWorkbenchWindow().getService(MWindow.class);
		if(part == null || models == null || mainWindow == null) {
			return;
		}
		// A part shown through a shared placeholder is moved by its placeholder; only placeholders
		// can be moved or detached below.
		MUIElement target = part.getCurSharedRef() != null ? part.getCurSharedRef() : part;
		if(isDetached(target, mainWindow)) {
			return;
		}

		// If another visible ProB view already occupies a detached stack, dock
		// this one beside it instead of creating another window.
		for(IViewReference ref : page.getViewReferences()) {
			// Skips views outside VIEWS and the view being placed.
			if(!VIEWS.contains(ref.getId()) || ref.getId().equals(view.getSite().getId())) {
				continue;
			}
			IViewPart other = ref.getView(false);
			if(other == null) {
				continue;
			}
			MPart otherPart = other.getSite().getService(MPart.class);
			if(otherPart == null || otherPart.getCurSharedRef() == null) {
				continue;
			}
			MPlaceholder otherPlaceholder = otherPart.getCurSharedRef();
			MUIElement otherParent = otherPlaceholder.getParent();
			// Joins only a stack that sits in a window other than the main one.
			if(isDetached(otherPlaceholder, mainWindow) && otherParent instanceof MPartStack) {
				MPartStack stack = (MPartStack) otherParent;
				if(target instanceof MPlaceholder) {
					models.move((MPlaceholder) target, (MElementContainer) stack);
					stack.setSelectedElement((MPlaceholder) target);
					page.activate(view);
					return;
				}
			}
		}

		// There is currently no detached ProB view, so create one from the
		// first opened view. Later views will then use the branch above.
		if(!(target instanceof MPlaceholder)) {
			return;
		}
		Shell shell = page.getWorkbenchWindow().getShell();
		Rectangle main = shell.getBounds();
		// Two thirds of the main window, clamped to 500..1000 by 350..700; a 1200x900 window gives
		// 800x600.
		int width = Math.max(500, Math.min(1000, main.width * 2 / 3));
		int height = Math.max(350, Math.min(700, main.height * 2 / 3));
		// Centers the new window over the main one: for a 1200-wide window, x = main.x + (1200 -
		// 800) / 2 = main.x + 200.
		models.detach((MPlaceholder) target,
			main.x + (main.width - width) / 2,
			main.y + (main.height - height) / 2,
			width,
			height);
		page.activate(view);
	}

	/**
	 * Walks up the parents to the nearest window; an element with no window ancestor counts as not
	 * detached.
	 */
	private static boolean isDetached(MUIElement element, MWindow mainWindow) {
		MUIElement current = element;
		while(current != null && !(current instanceof MWindow)) {
			current = current.getParent();
		}
		return current != null && current != mainWindow;
	}
}
