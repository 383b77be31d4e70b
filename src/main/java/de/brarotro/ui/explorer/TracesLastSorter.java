package de.brarotro.ui.explorer;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Keeps the traces node below the other elements of the explorer. All other
 * elements compare as equal, so their order is left unchanged.
 */
public class TracesLastSorter extends ViewerSorter {

	@Override
	public int compare(final Viewer viewer, final Object e1, final Object e2) {
		final boolean trace1 = e1 instanceof TracesNode;
		final boolean trace2 = e2 instanceof TracesNode;
		if (trace1 == trace2)
			return 0;
		// A positive result places e1 after e2, so the traces node always ends up last.
		return trace1 ? 1 : -1;
	}

}
