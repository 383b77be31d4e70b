package de.brarotro.ui.explorer;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Renames the selected trace file of the Model Explorer: opens a dialog asking
 * for the new name, validates it inline (empty, invalid file-system name, or an
 * existing trace), and moves the file in the workspace, restoring its stored
 * status on the renamed file.
 */
public class RenameTraceHandler extends AbstractHandler {

	/**
	 * Shown as the title of both the rename dialog and its error message.
	 */
	private static final String TITLE = "Rename Trace";
	private static final String EXT = ".prob2trace";

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final TraceNode trace = ReplayExplorerTraceHandler.selectedTrace(event);
		if (trace == null) {
			return null;
		}
		final IFile file = trace.getFile();
		final Shell shell = HandlerUtil.getActiveShell(event);
		final String oldName = withoutExtension(file.getName());
		final InputDialog dialog = new InputDialog(shell, TITLE,
				"New name of the trace (" + EXT + " is added):", oldName, new IInputValidator() {

					@Override
					public String isValid(final String text) {
						return validate(file, text);
					}
				});
		// An unchanged name passes validation, so it is caught here and nothing is moved. The
		// input is trimmed before comparing, as in the validator.
		if (dialog.open() != Window.OK || dialog.getValue().trim().equals(oldName)) {
			return null;
		}
		try {
			final String newName = fileName(dialog.getValue());
			// The status is read from the file before the move and handed to the renamed file
			// afterwards, only if that file has none of its own.
			final Map<QualifiedName, String> status = TraceStatus.saved(file);
			// True is the force flag: the move tolerates files out of sync with the local file
			// system.
			file.move(file.getParent().getFullPath().append(newName), true, null);
			TraceStatus.restoreIfMissing(file.getParent().getFile(Path.fromPortableString(newName)), status);
		} catch (CoreException e) {
			MessageDialog.openError(shell, TITLE, "Could not rename " + file.getFullPath() + ": " + e.getMessage());
		}
		return null;
	}

	/** The message the dialog shows for an invalid name, or null if it is okay. */
	private static String validate(final IFile file, final String text) {
		final String name = text.trim();
		if (name.isEmpty()) {
			return "Enter a name.";
		}
		// The current name is accepted even though its file exists, or the existence check below
		// would reject it.
		if (name.equals(withoutExtension(file.getName()))) {
			return null;
		}
		// Checks the same name the move uses, e.g. "run 2" becomes "run 2.prob2trace".
		final String fileName = fileName(name);
		final IStatus validity = ResourcesPlugin.getWorkspace().validateName(fileName, IResource.FILE);
		if (!validity.isOK()) {
			return validity.getMessage();
		}
		if (file.getParent().getFile(Path.fromPortableString(fileName)).exists()) {
			return "A trace named " + fileName + " already exists.";
		}
		return null;
	}

	/** {@code untitled} becomes {@code untitled.prob2trace}; {@code a.prob2trace} stays. */
	private static String fileName(final String name) {
		final String trimmed = name.trim();
		return trimmed.endsWith(EXT) ? trimmed : trimmed + EXT;
	}

	private static String withoutExtension(final String fileName) {
		// Only a trailing extension is cut: "a.prob2trace" gives "a", while "a.txt" stays.
		return fileName.endsWith(EXT) ? fileName.substring(0, fileName.length() - EXT.length()) : fileName;
	}
}
