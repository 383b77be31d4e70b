/*
 * Starts the creation of theory mapping files for the project that owns the first selected
 * element, through CreateTheoryMappingFiles.run. Enablement asks CreateTheoryMappingFilesMenu how
 * that project would use the command and turns the handler off only for Use.NONE.
 */
package de.brarotro.ui.theorymapping;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.rodinp.core.IRodinElement;

/**
 * Creates the ProB theory mapping files of the project which owns the selected
 * element. Reading the theories and creating the files happens in a job.
 *
 * @see CreateTheoryMappingFilesMenu
 */
public class CreateTheoryMappingFilesHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The context-menu selection wins over the current selection, which is only the fallback.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		// Only the first element counts: a selection across several projects acts on the first
		// one's project.
		IProject project = project(((IStructuredSelection) selection).getFirstElement());
		if (project != null) {
			CreateTheoryMappingFiles.run(project);
		}
		return null;
	}

	/**
	 * Disabled only when the project of the selection has no use for the
	 * command; enabled otherwise.
	 */
	@Override
	public void setEnabled(final Object evaluationContext) {
		boolean enabled = true;
		// Without an evaluation context, or when no project can be found, the handler stays
		// enabled.
		if (evaluationContext instanceof IEvaluationContext) {
			ISelection selection = CreateTheoryMappingFilesMenu
					.selectionIn((IEvaluationContext) evaluationContext);
			IProject project = selection instanceof IStructuredSelection
					? project(((IStructuredSelection) selection).getFirstElement()) : null;
			if (project != null) {
				enabled = CreateTheoryMappingFilesMenu.use(project) != CreateTheoryMappingFilesMenu.Use.NONE;
			}
		}
		setBaseEnabled(enabled);
	}

	/** The project which owns the selected element, or null. */
	static IProject project(final Object element) {
		// The checks go from the most specific type to the generic adapter: a mapping-file node
		// resolves through its file, a Rodin element through its Rodin project, anything else
		// through an IResource adapter; null and elements that do not adapt give null.
		if (element instanceof IProject) {
			return (IProject) element;
		}
		if (element instanceof MappingFileNode) {
			return ((MappingFileNode) element).getFile().getProject();
		}
		if (element instanceof IRodinElement) {
			return ((IRodinElement) element).getRodinProject().getProject();
		}
		IResource resource = Adapters.adapt(element, IResource.class);
		return resource == null ? null : resource.getProject();
	}
}
