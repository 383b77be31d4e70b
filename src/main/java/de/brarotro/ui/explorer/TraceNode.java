package de.brarotro.ui.explorer;

import org.eclipse.core.resources.IFile;

/**
 * A single trace file in EventB Explorer, shown as a child of the
 * {@link TracesNode} of its model.
 */
public final class TraceNode {

	private final TracesNode parent;

	private final IFile file;

	public TraceNode(final TracesNode parent, final IFile file) {
		this.parent = parent;
		this.file = file;
	}

	public TracesNode getParent() {
		return parent;
	}

	public IFile getFile() {
		return file;
	}

	@Override
	public boolean equals(final Object o) {
		// Equality needs both the same parent and the same file, so one file under two model nodes
		// gives two distinct nodes.
		if (o instanceof TraceNode && ((TraceNode) o).parent.equals(parent) && ((TraceNode) o).file.equals(file)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, keeping hashCode consistent with it.
		return 31 * parent.hashCode() + file.hashCode();
	}

	/**
	 * The label of the trace node, the file name including its extension.
	 */
	@Override
	public String toString() {
		// Unlike TraceFiles.displayName, this label keeps the extension.
		return file.getName();
	}
}
