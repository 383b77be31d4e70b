/*
 * Feeds a tree viewer with a Traces node under each Event-B model that has trace files, and one
 * trace node per file below it. Files are listed fresh from TraceFiles on every query rather than
 * cached. The constructor subscribes to workspace post-change events and to TraceStatus
 * replay-state changes. Both sources end in refreshLater, which queues a full viewer refresh on
 * the display thread. inputChanged must have stored a structured viewer before any refresh
 * happens, and dispose unsubscribes both listeners.
 */
package de.brarotro.ui.explorer;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eventb.core.IEventBRoot;

/**
 * <p>
 * Adds a Traces node below each Event-B component that has trace files, with the traces as its
 * children, and refreshes the viewer when traces, models or replay states change.
 * </p>
 */
public class TracesContentProvider implements ITreeContentProvider, IResourceChangeListener {
	/**
	 * Shared empty result for leaves and for models without traces.
	 */
	private static final Object[] NONE = new Object[0];
	private StructuredViewer viewer;
	/**
	 * Kept in a field so that dispose removes the very instance the constructor registered.
	 */
	private final Runnable statusListener = new Runnable() {
		@Override
		public void run() {
			refreshLater();
		}
	};

	public TracesContentProvider() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.POST_CHANGE);
		TraceStatus.addListener(statusListener);
	}

	@Override
	public Object[] getChildren(final Object element) {
		if (element instanceof IEventBRoot) {
			final IEventBRoot root = (IEventBRoot) element;
			// A model gets a single Traces node only when it has at least one trace file; that
			// node's children are built in the next branch.
			return TraceFiles.of(root).isEmpty() ? NONE : new Object[] { new TracesNode(root) };
		}
		if (element instanceof TracesNode) {
			final TracesNode node = (TracesNode) element;
			final List<IFile> files = TraceFiles.of(node.getRoot());
			final Object[] children = new Object[files.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = new TraceNode(node, files.get(i));
			}
			return children;
		}
		return NONE;
	}

	@Override
	public Object getParent(final Object element) {
		if (element instanceof TracesNode) {
			return ((TracesNode) element).getRoot();
		}
		if (element instanceof TraceNode) {
			return ((TraceNode) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(final Object element) {
		if (element instanceof IEventBRoot) {
			return !TraceFiles.of((IEventBRoot) element).isEmpty();
		}
		// Traces nodes always report children, even if their files vanished since; trace nodes and
		// all other elements are leaves.
		return element instanceof TracesNode;
	}

	@Override
	public Object[] getElements(final Object input) {
		// Top-level elements are the children of the input, so an Event-B root as input shows its
		// Traces node directly.
		return getChildren(input);
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// A viewer that is not a StructuredViewer leaves the field null, which makes refreshLater
		// do nothing.
		this.viewer = viewer instanceof StructuredViewer ? (StructuredViewer) viewer : null;
		if (viewer != null && viewer.getControl() instanceof Tree) {
			TraceToolTip.install((Tree) viewer.getControl());
		}
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// Only refresh the tree when a trace or a model file changed.
		if (delta != null && touchesTraces(delta)) {
			refreshLater();
		}
	}

	private void refreshLater() {
		// Copied to a local so that dispose clearing the field cannot affect the runnable queued
		// below.
		final StructuredViewer viewer = this.viewer;
		if (viewer == null) {
			return;
		}
		final Control control = viewer.getControl();
		if (control != null && !control.isDisposed()) {
			// Events may arrive off the UI thread, so the refresh is posted to the display;
			// disposal is checked again because the control can be disposed before the runnable
			// runs.
			control.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						viewer.refresh();
					}
				}
			});
		}
	}

	private static boolean touchesTraces(final IResourceDelta delta) {
		// One-element array lets the anonymous visitor hand its result back.
		final boolean[] found = new boolean[1];
		try {
			delta.accept(new IResourceDeltaVisitor() {
				@Override
				public boolean visit(final IResourceDelta d) {
					// Once a match is found, the remaining deltas are skipped.
					if (found[0]) {
						return false;
					}
					final IResource resource = d.getResource();
					// A trace counts only at a full path of three segments, e.g.
					// /project/folder/run.prob2trace.
					if (resource.getName().endsWith(".prob2trace") && depth(resource) == 3
							|| isModel(d)) {
						found[0] = true;
						return false;
					}
					// Descend no deeper than the level where traces are kept.
					return depth(resource) < 3;
				}
			});
		} catch (CoreException e) {
			// A failed visit counts as no relevant change, so no refresh is queued.
			return false;
		}
		return found[0];
	}

	private static int depth(final IResource resource) {
		return resource.getFullPath().segmentCount();
	}

	/**
	 * A model file counts only directly inside a project (its grandparent is the workspace root,
	 * whose parent is null); a CHANGED delta counts only with the CONTENT flag, so other changes
	 * such as marker updates are ignored.
	 */
	private static boolean isModel(final IResourceDelta d) {
		final String name = d.getResource().getName();
		return (name.endsWith(".bum") || name.endsWith(".buc"))
				&& d.getResource().getParent() != null
				&& d.getResource().getParent().getParent() != null
				&& d.getResource().getParent().getParent().getParent() == null
				&& (d.getKind() != IResourceDelta.CHANGED
						|| (d.getFlags() & IResourceDelta.CONTENT) != 0);
	}

	@Override
	public void dispose() {
		TraceStatus.removeListener(statusListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		viewer = null;
	}
}
