/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.rodinp.core.IInternalElement;

/** The root of a machine or context file. */
public interface IEventBRoot extends IInternalElement {
	String getComponentName();

	IPath getPath();

	IFile getResource();
}
