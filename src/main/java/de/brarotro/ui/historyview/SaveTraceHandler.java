/*
 * Saves the animation's current trace as a new file in the trace folder of the animated Event-B
 * model. execute checks the model, asks for an optional description, creates the folder if needed
 * and picks a free file name on the UI thread, then writes the trace in a background job. The job
 * refreshes the folder, then on the UI thread either reports an error or records the file as
 * perfect, writes the status line and selects the file in the explorer. statusLine is shared with
 * the replay handler and menu.
 */
package de.brarotro.ui.historyview;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.command.SaveTraceCommand;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.explorer.TraceFiles;
import de.brarotro.ui.explorer.TraceNode;
import de.brarotro.ui.explorer.TraceStatus;
import de.brarotro.ui.explorer.TracesNode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eventb.core.IEventBRoot;

/**
 * Saves the current trace of the animation as a ProB2 trace file in the trace
 * folder of the model, creating the folder if necessary.
 */
public class SaveTraceHandler extends AbstractHandler {

	/**
	 * The extension of a ProB2 trace file.
	 */
	public static final String EXTENSION = ".prob2trace";

	/**
	 * View id of the explorer that revealInExplorer opens and selects in.
	 */
	private static final String EXPLORER_ID = "fr.systerel.explorer.navigator.view";

	private static final String TITLE = "Save Trace";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);
		final Animator animator = Animator.getAnimator();
		final LanguageDependendAnimationPart ldp = animator
				.getLanguageDependendPart();
		if (!animator.isMachineLoaded() || !(ldp instanceof EventBAnimatorPart)) {
			MessageDialog.openError(shell, TITLE, "No Event-B model is being animated.");
			return null;
		}
		final IEventBRoot root = ((EventBAnimatorPart) ldp).getRoot();
		final IFolder folder = TraceFiles.folder(root);

		// The description is shown when hovering over the trace in the Event-B Explorer.
		final InputDialog ask = new InputDialog(shell, TITLE,
				"Description of the trace (optional), shown when hovering over it in the Event-B Explorer:",
				"", null);
		// Cancelling stops the save before anything is created on disk.
		if (ask.open() != Window.OK) {
			return null;
		}
		final String description = ask.getValue();

		final IFile file;
		try {
			// The folder must exist before a free name is chosen in it; create(true, true, null)
			// forces creation as a local resource with no progress monitor.
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
			file = TraceFiles.nextFreeFile(root);
		} catch (final CoreException e) {
			MessageDialog.openError(shell, TITLE, "Could not create the folder "
					+ folder.getFullPath() + ": " + e.getMessage());
			return null;
		}

		// The trace is saved in the background, without blocking the user
		// interface.
		final IStatusLineManager statusLine = statusLine(HandlerUtil
				.getActivePart(event));
		final IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindow(event);
		final IPath modelLocation = root.getRodinFile().getResource().getLocation();
		// The model's file-system path is passed to the save command; if the resource has no local
		// location, the component name is used instead.
		final String modelFile = modelLocation == null
				? root.getComponentName() : modelLocation.toOSString();
		final Job job = new Job("Saving trace to " + file.getFullPath()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				String error = null;
				try {
					SaveTraceCommand.saveCurrentTrace(animator, modelFile,
							description, file.getLocation().toFile());
				} catch (final ProBException e) {
					error = "ProB could not save the trace to "
							+ file.getFullPath() + ":\n\n" + e.getMessage();
				}
				// The refresh runs even after a failed save, so the workspace sees whatever now
				// lies in the folder.
				try {
					folder.refreshLocal(IResource.DEPTH_ONE, monitor);
				} catch (final CoreException e) {
					// ignored: the refresh is only a convenience
				}
				final String message = error;
				final Display display = Display.getDefault();
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (message != null) {
								// An error ends the callback here: no status is stored and nothing
								// is revealed.
								MessageDialog.openError(shell == null || shell.isDisposed() ? null : shell, TITLE,
										message);
								return;
							}
							if (statusLine != null) {
								statusLine.setMessage("Saved the trace to "
										+ file.getFullPath());
							}
							// A freshly saved trace is stored as perfect for the model it was
							// saved from.
							TraceStatus.store(file, root,
									TraceStatus.Status.PERFECT,
									"saved from the animation");
							revealInExplorer(window, root, file);
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		// Not a user job, so the save runs without a progress dialog.
		job.setUser(false);
		job.schedule();
		return null;
	}

	/**
	 * Shows the Event-B Explorer and selects the given trace file in it.
	 */
	public static void revealInExplorer(final IWorkbenchWindow window,
			final IEventBRoot root, final IFile file) {
		// Without an active page there is nowhere to show the view, so nothing happens.
		if (window == null || window.getActivePage() == null) {
			return;
		}
		try {
			// VIEW_VISIBLE makes the view visible without activating it, so focus stays where it
			// was.
			final IViewPart view = window.getActivePage().showView(EXPLORER_ID,
					null, IWorkbenchPage.VIEW_VISIBLE);
			// Only a view that accepts selections can reveal the file; the node wraps the file
			// under the trace-list node of the model.
			if (view instanceof ISetSelectionTarget) {
				((ISetSelectionTarget) view)
						.selectReveal(new StructuredSelection(
								new TraceNode(new TracesNode(root), file)));
			}
		} catch (final PartInitException e) {
			// ignored: revealing the trace is only a convenience
		}
	}

	/**
	 * The status line of the given part if it is a view, or
	 * <code>null</code>.
	 */
	static IStatusLineManager statusLine(final IWorkbenchPart part) {
		// Only a view site has action bars with a status line; editors and a null part give null,
		// which callers treat as no status line.
		if (part != null && part.getSite() instanceof IViewSite) {
			return ((IViewSite) part.getSite()).getActionBars().getStatusLineManager();
		}
		return null;
	}

}
