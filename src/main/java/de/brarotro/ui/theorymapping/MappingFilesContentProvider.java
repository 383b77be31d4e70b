package de.brarotro.ui.theorymapping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.rodinp.core.IRodinProject;

/**
 * The {@link ITreeContentProvider} listing the {@code .ptm} <em>theory mapping
 * files</em> of projects.
 *
 * <p>
 * A {@link IProject project} (or Rodin project) has one {@link MappingFileNode}
 * child per {@code .ptm} file found <em>directly inside</em> it; the root
 * elements are the children of the viewer's input.
 * </p>
 *
 * <p>
 * The provider keeps the view up to date by listening to resource changes: as
 * soon as a {@code .ptm} file is added to or removed from a project, the viewer
 * is refreshed.
 * </p>
 *
 * @see MappingFileNode
 */
public class MappingFilesContentProvider
        implements ITreeContentProvider, IResourceChangeListener {

	/** The empty result of {@link #getChildren(Object)}. */
	private static final Object[] NONE = new Object[0];

	/**
	 * The viewer this provider is attached to, refreshed when a mapping file
	 * is added to or removed from a project of the workspace.
	 */
	private StructuredViewer viewer;

	/**
	 * Creates the content provider and subscribes to workspace changes so the
	 * view follows files being added or removed.
	 */
	public MappingFilesContentProvider() {
		// The listener stays registered until dispose() removes it. POST_CHANGE reports a change
		// only once it is complete.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * Lists the theory mapping files directly contained in {@code project},
	 * sorted by name (case-insensitively). Nested folders are not explored.
	 * 
	 * @param project
	 *            the project to look in, {@code null} is tolerated
	 * @return the {@code .ptm} files of {@code project} (an empty list for an
	 *         unknown or inaccessible project)
	 */
	static List<IFile> files(IProject project) {
		List<IFile> result = new ArrayList<>();
		if (project == null || !project.isAccessible()) {
			return result;
		}
		try {
			for (IResource member : project.members()) {
				if (member instanceof IFile && isMappingFile(member)) {
					result.add((IFile) member);
				}
			}
		} catch (CoreException e) {
			// An inaccessible project simply shows no mapping files.
			return result;
		}
		// Names that differ only in case keep the order of members(), because List.sort is stable.
		result.sort(Comparator.comparing(IFile::getName,
				String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	/**
	 * Checks whether {@code resource} is a theory mapping file, i.e. a file
	 * with the {@code .ptm} extension.
	 * 
	 * @param resource
	 *            any resource
	 * @return {@code true} iff {@code resource} is a {@code .ptm} file
	 */
	static boolean isMappingFile(final IResource resource) {
		// getFileExtension() gives null for a name without an extension, which equals() answers
		// with false. The match is case-sensitive, so "A.PTM" is not a mapping file.
		return "ptm".equals(resource.getFileExtension());
	}

	/**
	 * Extracts the {@link IProject project} an element stands for: the element
	 * itself when it is a project or a Rodin project, nothing otherwise.
	 * 
	 * @param element
	 *            a tree element
	 * @return the corresponding project or {@code null} when the element does
	 *         not stand for a project
	 */
	private static IProject project(final Object element) {
		// A Rodin project is mapped to its underlying IProject, so both kinds of element get the
		// same children.
		if (element instanceof IRodinProject) {
			return ((IRodinProject) element).getProject();
		}
		if (element instanceof IProject) {
			return (IProject) element;
		}
		return null;
	}

	@Override
	public Object[] getChildren(final Object element) {
		IProject project = project(element);
		if (project == null) {
			return NONE;
		}
		List<IFile> files = files(project);
		Object[] children = new Object[files.size()];
		for (int i = 0; i < children.length; i++) {
			// Every call re-reads the project members and creates fresh nodes.
			children[i] = new MappingFileNode(files.get(i));
		}
		return children;
	}

	@Override
	public Object getParent(final Object element) {
		if (element instanceof MappingFileNode) {
			// The parent is always the plain IProject, even where the tree shows a Rodin project.
			return ((MappingFileNode) element).getFile().getProject();
		}
		return null;
	}

	@Override
	public boolean hasChildren(final Object element) {
		IProject project = project(element);
		// The files are listed and sorted here only to test for emptiness.
		return project != null && !files(project).isEmpty();
	}

	@Override
	public Object[] getElements(final Object input) {
		// The input must itself be a project or a Rodin project. Any other input gives an empty
		// tree.
		return getChildren(input);
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput,
			final Object newInput) {
		// For a viewer that is not a StructuredViewer the field becomes null, and refreshLater()
		// then does nothing.
		this.viewer = viewer instanceof StructuredViewer
				? (StructuredViewer) viewer : null;
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// Some events carry no delta, and those never refresh the viewer.
		if (delta != null && addsOrRemovesMappingFile(delta)) {
			refreshLater();
		}
	}

	/**
	 * Detects whether the given resource delta adds or removes a {@code .ptm}
	 * file directly inside a project.
	 * 
	 * @param delta
	 *            the workspace root delta
	 * @return {@code true} iff a mapping file was added or removed in a project
	 */
	private static boolean addsOrRemovesMappingFile(final IResourceDelta delta) {
		// Only two levels are inspected: root, then project, then a direct member. A file inside a
		// folder, or a changed file content (CHANGED), triggers no refresh.
		for (IResourceDelta projectDelta : delta.getAffectedChildren()) {
			for (IResourceDelta fileDelta : projectDelta
					.getAffectedChildren(IResourceDelta.ADDED
							| IResourceDelta.REMOVED)) {
				if (isMappingFile(fileDelta.getResource())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refreshes the viewer on the UI thread. Resource change events are
	 * delivered on a background thread, while viewers may only be manipulated
	 * from the SWT one.
	 */
	private void refreshLater() {
		// The field is read once, so a concurrent dispose() that clears it cannot affect this
		// call.
		final StructuredViewer current = viewer;
		if (current == null) {
			return;
		}
		final Control control = current.getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		control.getDisplay().asyncExec(() -> {
			// The control may be disposed between scheduling and running the refresh.
			if (!control.isDisposed()) {
				current.refresh();
			}
		});
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		viewer = null;
	}
}
