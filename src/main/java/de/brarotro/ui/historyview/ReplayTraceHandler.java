/*
 * Lets the user pick a trace file and replays it onto the Event-B machine the animator has loaded.
 * execute checks the model, opens a file chooser in the model's trace folder and hands the chosen
 * file to replay, which the saved-traces menu also calls directly. replay runs the command in a
 * background job and records the outcome with storeStatus on that job thread. It then posts
 * showResult to the UI thread, which writes a one-line summary to a status line or opens a dialog.
 */
package de.brarotro.ui.historyview;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.command.ReplayJsonTraceCommand;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.explorer.TraceFiles;
import de.brarotro.ui.explorer.TraceStatus;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eventb.core.IEventBRoot;

/**
 * Replays a trace file, selected by the user, onto the currently loaded
 * Event-B machine.
 * <p>
 * The replay runs in a background job. The result is reported when it comes
 * in: ProB's own report in a dialog when the replay was not perfect, a
 * one-line message in the status line otherwise. The outcome of the replay is
 * stored for the trace file.
 * </p>
 */
public class ReplayTraceHandler extends AbstractHandler {

	/**
	 * Title of every dialog this handler opens.
	 */
	private static final String TITLE = "Replay Trace";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);
		final Animator animator = Animator.getAnimator();
		final LanguageDependendAnimationPart ldp = animator
				.getLanguageDependendPart();
		// Only an Event-B animation supplies the root that locates the trace folder and keys the
		// stored status, so any other animation is refused.
		if (!animator.isMachineLoaded() || !(ldp instanceof EventBAnimatorPart)) {
			MessageDialog.openError(shell, TITLE, "No Event-B model is being animated.");
			return null;
		}
		final IEventBRoot root = ((EventBAnimatorPart) ldp).getRoot();

		final FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText(TITLE);
		// Extensions and names are parallel arrays: trace files first, then JSON, then all files,
		// each labelled by the name at the same index.
		dialog.setFilterExtensions(new String[] { "*" + SaveTraceHandler.EXTENSION,
				"*.json", "*.*" });
		dialog.setFilterNames(new String[] { "ProB2 Trace Files", "JSON Files",
				"All Files" });
		final IFolder folder = TraceFiles.folder(root);
		// The start folder is set only when the trace folder exists and has a local location;
		// otherwise the chooser keeps its own default.
		if (folder.exists() && folder.getLocation() != null) {
			dialog.setFilterPath(folder.getLocation().toOSString());
		}
		final String path = dialog.open();
		// A null path means the user cancelled the chooser.
		if (path == null) {
			return null;
		}
		replay(shell, SaveTraceHandler.statusLine(HandlerUtil.getActivePart(event)),
				new File(path), root);
		return null;
	}

	/**
	 * Schedules the replay and returns at once. shell and statusLine may be null; then dialogs
	 * open without a parent, and a perfect result is shown nowhere.
	 */
	public static void replay(final Shell shell,
			final IStatusLineManager statusLine, final File file,
			final IEventBRoot root) {
		final Animator animator = Animator.getAnimator();
		final Job job = new Job("Replaying trace " + file.getName()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// result stays null when the command throws, and storeStatus then records a
				// failure.
				ReplayJsonTraceCommand.Result result = null;
				String error = null;
				try {
					result = ReplayJsonTraceCommand.replay(animator, file);
				} catch (final ProBException e) {
					error = "ProB could not replay " + file.getName() + ":\n\n"
							+ e.getMessage();
				}
				storeStatus(file, root, result);
				// Effectively final copies so the anonymous Runnable can capture them.
				final ReplayJsonTraceCommand.Result replayed = result;
				final String message = error;
				final Display display = Display.getDefault();
				// If the display is already disposed the result is not shown, but the status was
				// still stored above.
				if (!display.isDisposed()) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							// The shell may have closed while the job ran; a disposed shell is
							// replaced by null so the dialog opens without a parent.
							showResult(shell != null && !shell.isDisposed() ? shell
									: null, statusLine, file, replayed, message);
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		// A user job, so the workbench shows its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Stores the outcome of the replay for the trace file.
	 *
	 * @return the status that was stored
	 */
	public static TraceStatus.Status storeStatus(final File file,
			final IEventBRoot root, final ReplayJsonTraceCommand.Result result) {
		if (result == null) {
			TraceStatus.store(file, root, TraceStatus.Status.FAILED, "ProB failed");
			return TraceStatus.Status.FAILED;
		}
		final TraceStatus.Status status;
		// Skipped steps or a "partial" status count as failed before perfection is checked. 5 of 6
		// steps is FAILED even if the result reports perfect; 6 of 6 and perfect is PERFECT; 6 of
		// 6 but not perfect is IMPERFECT.
		if (result.getReplayedSteps() < result.getSteps()
				|| "partial".equals(result.getStatus())) {
			status = TraceStatus.Status.FAILED;
		} else if (result.isPerfect()) {
			status = TraceStatus.Status.PERFECT;
		} else {
			status = TraceStatus.Status.IMPERFECT;
		}
		// The detail stored with the status is the step count, such as "5 of 6 steps".
		TraceStatus.store(file, root, status, result.getReplayedSteps() + " of "
				+ result.getSteps() + " steps");
		return status;
	}

	static void showResult(final Shell shell,
			final IStatusLineManager statusLine, final File file,
			final ReplayJsonTraceCommand.Result result, final String error) {
		// When the command threw, result is null, so only the error is shown and result is never
		// read.
		if (error != null) {
			MessageDialog.openError(shell, TITLE, error);
			return;
		}
		final String summary = "Replayed " + result.getReplayedSteps() + " of "
				+ result.getSteps() + " steps of " + file.getName()
				+ " (" + result.getStatus() + " replay).";
		// Perfect counts only if every step was replayed; then just the status line gets the
		// summary, and with no status line nothing is shown.
		if (result.isPerfect() && result.getReplayedSteps() == result.getSteps()) {
			if (statusLine != null) {
				statusLine.setMessage(summary);
			}
			return;
		}
		final String explanation = result.getTable().isEmpty() ? ""
				: "\n\nHow the steps of the trace file were replayed:";
		// The error icon marks replays that left steps out, the warning icon the rest; the
		// explanation line is added only when there is a table to explain.
		new ReplayResultDialog(shell, TITLE, summary + explanation,
				result.getReplayedSteps() < result.getSteps(),
				result.getTable(), result.getMessages()).open();
	}

}
