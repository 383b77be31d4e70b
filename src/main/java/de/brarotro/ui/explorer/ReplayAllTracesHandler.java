/*
 * Replays every trace file in a selected traces folder as a background job, then reports the
 * outcome. execute takes the folder node from the selection, collects its trace files and makes
 * sure the folder's model is animated. The job replays each file with ReplayJsonTraceCommand,
 * stores its status through ReplayTraceHandler.storeStatus and sorts a summary line into one of
 * three lists. showSummary builds the text on the job's thread and hands the dialog to the display
 * thread, because SWT dialogs must be opened there.
 */
package de.brarotro.ui.explorer;

import de.brarotro.core.Animator;
import de.brarotro.core.command.ReplayJsonTraceCommand;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.historyview.ReplayTraceHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eventb.core.IEventBRoot;

/**
 * Replays all traces of the selected traces folder in the Model Explorer in a
 * background job. The folder's model is started first when needed, and the
 * status of every trace is stored as it runs. A summary lists the Perfect,
 * Imperfect and Failed traces.
 */
public class ReplayAllTracesHandler extends AbstractHandler {

	private static final String TITLE = "Replay All Traces";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// A context-menu selection takes priority; the current selection is used only when the
		// command does not come from a menu.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}
		// If the first element is not a traces folder node, the command ends without a message.
		if (!(selection instanceof IStructuredSelection)
				|| !(((IStructuredSelection) selection).getFirstElement() instanceof TracesNode)) {
			return null;
		}
		final IEventBRoot root = ((TracesNode) ((IStructuredSelection) selection).getFirstElement()).getRoot();
		final List<IFile> traces = TraceFiles.of(root);
		final Shell shell = HandlerUtil.getActiveShell(event);
		// An empty folder returns before any model is started. ensureAnimated already notifies the
		// user when a start fails, so returning here adds no message.
		if (traces.isEmpty() || !ReplayExplorerTraceHandler.ensureAnimated(root)) {
			return null;
		}
		// The animator is read once, before the job starts, and every replay in the loop uses it.
		final Animator animator = Animator.getAnimator();
		Job job = new Job("Replaying the traces of " + root.getComponentName()) {

			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// The total work equals the number of traces, so each worked(1) stands for one
				// finished trace.
				monitor.beginTask(getName(), traces.size());
				List<String> perfect = new ArrayList<String>();
				List<String> imperfect = new ArrayList<String>();
				List<String> failed = new ArrayList<String>();
				int done = 0;
				for (IFile trace : traces) {
					// Cancellation is checked only between traces, so a running replay still
					// finishes. After a break, done stays below the total and the summary says
					// cancelled.
					if (monitor.isCanceled()) {
						break;
					}
					monitor.subTask(TraceFiles.displayName(trace));
					ReplayJsonTraceCommand.Result result = null;
					try {
						result = ReplayJsonTraceCommand.replay(animator, trace.getLocation().toFile());
					} catch (ProBException e) {
						// the result stays null: the trace is stored and counted as failed
					}
					// The list is chosen by the returned status, not by the result. Any status
					// other than PERFECT or IMPERFECT, including one stored after a ProB failure,
					// lands in failed.
					TraceStatus.Status status = ReplayTraceHandler.storeStatus(trace.getLocation().toFile(), root,
							result);
					// For example, a result with 7 replayed of 10 steps gives the line "name (7 of
					// 10 steps)".
					String line = result == null ? TraceFiles.displayName(trace) + " (ProB failed)"
							: TraceFiles.displayName(trace) + " (" + result.getReplayedSteps() + " of " + result.getSteps()
									+ " steps)";
					if (status == TraceStatus.Status.PERFECT) {
						perfect.add(line);
					} else if (status == TraceStatus.Status.IMPERFECT) {
						imperfect.add(line);
					} else {
						failed.add(line);
					}
					done++;
					monitor.worked(1);
				}
				monitor.done();
				// This runs on the job thread; showSummary defers only the dialog to the display.
				showSummary(shell, root, traces.size(), done, perfect, imperfect, failed);
				return Status.OK_STATUS;
			}
		};
		// A user job shows its progress to the user instead of running silently.
		job.setUser(true);
		job.schedule();
		return null;
	}

	private static void showSummary(final Shell shell, final IEventBRoot root, final int all, final int done,
			final List<String> perfect, final List<String> imperfect, final List<String> failed) {
		final StringBuilder text = new StringBuilder();
		text.append("Replayed ").append(done).append(" of ").append(all).append(" traces of ")
				.append(root.getComponentName()).append(done < all ? " (cancelled)." : ".");
		append(text, "Perfect", perfect);
		append(text, "Imperfect", imperfect);
		append(text, "Failed", failed);
		Display display = Display.getDefault();
		// Once the display is disposed no dialog can be shown, so the summary is dropped.
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				// The handler's shell may be gone by the time the job ends; a null parent lets the
				// dialog still open.
				Shell parent = shell != null && !shell.isDisposed() ? shell : null;
				// The dialog type follows the worst outcome. Any failure gives an error, otherwise
				// any imperfect trace gives a warning.
				if (!failed.isEmpty()) {
					MessageDialog.openError(parent, TITLE, text.toString());
				} else if (!imperfect.isEmpty()) {
					MessageDialog.openWarning(parent, TITLE, text.toString());
				} else {
					MessageDialog.openInformation(parent, TITLE, text.toString());
				}
			}
		});
	}

	private static void append(final StringBuilder text, final String title, final List<String> traces) {
		if (traces.isEmpty()) {
			return;
		}
		// Empty groups are left out. Each group gets a titled header with its count, such as
		// "Imperfect (2):", followed by one indented line per trace.
		text.append("\n\n").append(title).append(" (").append(traces.size()).append("):");
		for (String trace : traces) {
			text.append("\n  ").append(trace);
		}
	}
}
