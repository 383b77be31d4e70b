package de.brarotro.ui.explorer;

import org.eventb.core.IEventBRoot;

/**
 * The virtual node that groups the traces of a model in the Event-B explorer.
 */
public final class TracesNode {

	private final IEventBRoot root;

	public TracesNode(final IEventBRoot root) {
		this.root = root;
	}

	public IEventBRoot getRoot() {
		return root;
	}

	/**
	 * Equal by root, so nodes created anew for the same model count as the same element; root must
	 * not be null.
	 */
	@Override
	public boolean equals(final Object o) {
		return o instanceof TracesNode && ((TracesNode) o).root.equals(root);
	}

	@Override
	public int hashCode() {
		return root.hashCode();
	}

	@Override
	public String toString() {
		return "Traces";
	}

}
