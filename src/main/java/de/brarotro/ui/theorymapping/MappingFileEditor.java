package de.brarotro.ui.theorymapping;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The text editor of the ProB theory mapping files.
 */
public class MappingFileEditor extends TextEditor {

	public static final String ID = "de.brarotro.ui.theoryMappingEditor"; //$NON-NLS-1$

	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// The configuration is set in initializeEditor so the source viewer is built with the
		// mapping-file colouring.
		setSourceViewerConfiguration(new MappingFileConfiguration(
				getPreferenceStore()));
	}

	/**
	 * Schedules a check of the opened file, so its problems are shown as
	 * markers.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		// Only files in the workspace can carry markers. Any other input is opened without a
		// check.
		if (input instanceof IFileEditorInput) {
			MappingFileValidator.validate(((IFileEditorInput) input).getFile());
		}
	}
}
