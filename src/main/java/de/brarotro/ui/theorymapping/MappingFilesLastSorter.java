package de.brarotro.ui.theorymapping;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the mapping files after all other elements, and the mapping files
 * among themselves by name (case-insensitively); other elements keep their
 * order.
 */
public class MappingFilesLastSorter extends ViewerSorter {

	@Override
	public int compare(final Viewer viewer, final Object e1, final Object e2) {
		// A mapping file compares greater than any other element, e.g. (node, project) gives 1, so
		// mapping files go last.
		boolean file1 = e1 instanceof MappingFileNode;
		boolean file2 = e2 instanceof MappingFileNode;
		if (file1 && file2) {
			return ((MappingFileNode) e1).getFile().getName()
					.compareToIgnoreCase(
							((MappingFileNode) e2).getFile().getName());
		}
		// Other elements keep their relative order
		return file1 == file2 ? 0 : file1 ? 1 : -1;
	}
}
