package de.brarotro.ui.ticket;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

/**
 * Reacts to entries written to Eclipse's error log and presents errors and
 * warnings in the {@link ProBProblemDialog}.
 */
public final class ProBLogListener implements ILogListener {

	/**
	 * The display is resolved once, when the class is initialized. Its disposal is checked on
	 * every call.
	 */
	private static final Display display = Display.getDefault();

	/**
	 * Called for entries which are written to the error log. Errors and
	 * warnings are shown in the {@link ProBProblemDialog} on the UI thread;
	 * entries with code 1 are not presented.
	 * 
	 * @param status
	 *            the appeared problem
	 * @param plugin
	 *            the plug-in where the problem occurred
	 */
	@Override
	public void logging(final IStatus status, final String plugin) {
		if (display == null || display.isDisposed()) {
			return;
		}
		if (status.getCode() == 1) {
			return;
		}
		if (status.getSeverity() == IStatus.ERROR
				|| status.getSeverity() == IStatus.WARNING) {
			// The active shell is read on the display thread and may be null, in which case the
			// dialog has no parent.
			display.asyncExec(() -> ProBProblemDialog.show(display.getActiveShell(),
					status));
		}
	}
}
