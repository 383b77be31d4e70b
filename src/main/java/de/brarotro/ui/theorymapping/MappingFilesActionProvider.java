/*
 * Gives the mapping-file view its Open handler. init creates one action tied to the extension
 * site, and it must run first because the other methods read site. fillActionBars registers the
 * action as the global Open handler only when exactly one mapping-file node is selected. Running
 * the action reads the selection again and opens that file in the mapping-file editor by its id.
 */
package de.brarotro.ui.theorymapping;

import de.brarotro.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

/**
 * Adds an "Open" action to the mapping-file view: it opens the selected
 * mapping file in ProB's mapping-file text editor.
 *
 */
public class MappingFilesActionProvider extends CommonActionProvider {

	/** The text editor the Open action opens a mapping file in. */
	private static final String TEXT_EDITOR = "de.brarotro.ui.theoryMappingEditor";

	/**
	 * Set in init; used to reach both the viewer's selection and the workbench page.
	 */
	private ICommonActionExtensionSite site;

	private Action open;

	@Override
	public void init(ICommonActionExtensionSite site) {
		super.init(site);
		this.site = site;
		open = new Action("Open") {
			@Override
			public void run() {
				// The selection is read again at run time, since it may have changed after
				// fillActionBars registered the action.
				IFile file = selectedFile();
				if (file != null) {
					open(file);
				}
			}
		};
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		// With no single mapping-file node selected, no handler is set for Open.
		if (selectedFile() != null) {
			actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN,
					open);
		}
	}

	private void open(IFile file) {
		// A workbench page can only be obtained from a workbench site; without one, nothing opens.
		if (!(site.getViewSite() instanceof ICommonViewerWorkbenchSite)) {
			return;
		}
		IWorkbenchPage page =
				((ICommonViewerWorkbenchSite) site.getViewSite()).getPage();
		try {
			// Passing the editor id opens the file in the mapping-file editor, whatever editor is
			// associated with the file's extension.
			IDE.openEditor(page, file, TEXT_EDITOR);
		} catch (PartInitException e) {
			// A failed open is reported to the user without a modal dialog, naming the file's full
			// path.
			Logger.notifyUserNonModal(
					"Could not open " + file.getFullPath() + ".",
					e.getMessage());
		}
	}

	/**
	 * Returns null for an empty selection, a multiple selection, or a single element that is not a
	 * MappingFileNode.
	 */
	private IFile selectedFile() {
		ISelection selection = site.getStructuredViewer().getSelection();
		if (selection instanceof IStructuredSelection
				&& ((IStructuredSelection) selection).size() == 1) {
			Object element =
					((IStructuredSelection) selection).getFirstElement();
			return element instanceof MappingFileNode
					? ((MappingFileNode) element).getFile()
					: null;
		}
		return null;
	}
}
