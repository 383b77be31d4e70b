/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

import org.eclipse.core.resources.IFile;

/** A model file of the platform, held in a workspace file. */
public interface IRodinFile {
	IFile getResource();
}
