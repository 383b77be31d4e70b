/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RodinDBException extends CoreException {
	private static final long serialVersionUID = 1L;

	public RodinDBException(final String message, final Throwable cause) {
		super(new Status(IStatus.ERROR, "org.rodinp.core", message, cause));
	}
}
