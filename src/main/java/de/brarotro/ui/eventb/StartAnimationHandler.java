/*
 * Turns the explorer selection into an Event-B root and starts animating it. execute finds the
 * root from the first selected element only. startAnimation, which the state view's reload also
 * calls, loads the root into the animator, records the project's problems and brings up the state
 * view.
 */
package de.brarotro.ui.eventb;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eventb.core.EventBModel;
import org.eventb.core.IEventBRoot;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.stateview.StateViewPart;

/** Starts the animation of the machine or context selected in the explorer. */
public class StartAnimationHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final ISelection selection = HandlerUtil.getCurrentSelection(event);
		final Object element = selection instanceof IStructuredSelection
				? ((IStructuredSelection) selection).getFirstElement() : null;
		// Adapting to a root is tried first. Only when that fails is a file with extension bum or
		// buc mapped to its root, so any other file ends in the error below.
		IEventBRoot root = Adapters.adapt(element, IEventBRoot.class);
		final IFile file = Adapters.adapt(element, IFile.class);
		if (root == null && file != null && ("bum".equals(file.getFileExtension())
				|| "buc".equals(file.getFileExtension()))) {
			root = EventBModel.rootOf(file);
		}
		if (root == null) {
			throw new ExecutionException("Select a machine or a context to animate");
		}
		try {
			startAnimation(root);
		} catch (ProBException e) {
			// A failed load is shown to the user instead of being passed to the command framework,
			// unlike a missing selection.
			e.notifyUserOnce();
		}
		return null;
	}

	/** Loads the model into the animator, tells of the project's problems and shows the state view. */
	public static void startAnimation(final IEventBRoot root) throws ProBException {
		Animator.getAnimator().load(root);
		final ProjectProblems problems = ProjectProblems.of(root.getRodinProject().getProject());
		// The problems are stored on every start, empty or not; the user is told only when there
		// are some.
		problems.storeInAnimator();
		if (!problems.isEmpty()) {
			problems.notifyUser();
		}
		// Without a running workbench or an active window, the model still stays loaded and no
		// view is opened.
		if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(StateViewPart.VIEW_ID);
			} catch (PartInitException e) {
				// Failing to open the view is reported as a ProBException, so callers handle it
				// like a failed load.
				throw new ProBException("Could not open the state view: " + e.getMessage());
			}
		}
	}
}
