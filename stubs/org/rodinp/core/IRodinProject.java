/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

import org.eclipse.core.resources.IProject;

public interface IRodinProject {
	IProject getProject();

	/** The roots of the model files of the given type (an ELEMENT_TYPE) in the project. */
	<T extends IInternalElement> T[] getRootElementsOfType(IElementType<T> type) throws RodinDBException;
}
