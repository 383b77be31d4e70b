package de.brarotro.ui.theorymapping;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

/**
 * A mapping file as shown in the view: a proxy to the underlying file that
 * shows the file's path and adapts to the file.
 * 
 */
public final class MappingFileNode implements IAdaptable {

	private final IFile file;

	public MappingFileNode(IFile file) {
		this.file = file;
	}

	public IFile getFile() {
		return file;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Only IFile and IResource are answered. Any other type gives null, even one the file also
		// implements.
		if (adapter.isInstance(file)
				&& (adapter == IFile.class || adapter == IResource.class)) {
			return adapter.cast(file);
		}
		return null;
	}

	/**
	 * Nodes are equal when their files are equal, so two nodes built for the same file count as
	 * one element in the view.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MappingFileNode
				&& ((MappingFileNode) o).file.equals(file)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getFullPath().toString();
	}
}
