/* Stand-in for the modelling platform's explorer, which cannot be had: a plain replacement. */
package fr.systerel.explorer.navigator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eventb.core.EventBModel;
import org.eventb.core.IEventBRoot;

/** The explorer's content: the open projects and in each its machines and contexts as model roots. */
public final class ModelContentProvider implements ITreeContentProvider, ILabelProvider, IResourceChangeListener {
	private StructuredViewer viewer;

	@Override
	public Object[] getElements(final Object input) {
		final List<Object> projects = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				projects.add(project);
			}
		}
		return projects.toArray();
	}

	@Override
	public Object[] getChildren(final Object element) {
		final List<Object> roots = new ArrayList<>();
		if (element instanceof IProject) {
			try {
				for (IResource r : ((IContainer) element).members()) {
					if (r instanceof IFile && ("bum".equals(r.getFileExtension()) || "buc".equals(r.getFileExtension()))) {
						roots.add(EventBModel.rootOf((IFile) r));
					}
				}
			} catch (CoreException e) {
				// a project that cannot be read shows no models
			}
		}
		return roots.toArray();
	}

	@Override
	public Object getParent(final Object element) {
		return element instanceof IEventBRoot ? ((IEventBRoot) element).getResource().getProject() : null;
	}

	@Override
	public boolean hasChildren(final Object element) {
		// Model roots never have children in this stub, so the tree stops at machines and
		// contexts; the platform's explorer opens them further into their variables, invariants,
		// events and other parts.
		return element instanceof IProject;
	}

	@Override
	public void inputChanged(final Viewer v, final Object oldInput, final Object newInput) {
		viewer = v instanceof StructuredViewer ? (StructuredViewer) v : null;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		final StructuredViewer v = viewer;
		if (v != null && !v.getControl().isDisposed()) {
			v.getControl().getDisplay().asyncExec(() -> {
				if (!v.getControl().isDisposed()) {
					v.refresh();
				}
			});
		}
	}

	@Override
	public String getText(final Object element) {
		return element instanceof IProject ? ((IProject) element).getName()
				: element instanceof IEventBRoot ? ((IEventBRoot) element).getComponentName() : null;
	}

	@Override
	public Image getImage(final Object element) {
		// No icons here; the platform's explorer shows an image for each project and model
		// element.
		return null;
	}

	@Override
	public void addListener(final ILabelProviderListener listener) {
	}

	@Override
	public void removeListener(final ILabelProviderListener listener) {
	}

	@Override
	public boolean isLabelProperty(final Object element, final String property) {
		return false;
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}
}
