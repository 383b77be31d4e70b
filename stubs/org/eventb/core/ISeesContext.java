/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.rodinp.core.RodinDBException;

public interface ISeesContext {
	boolean hasSeenContextName() throws RodinDBException;

	IContextRoot getSeenContextRoot() throws RodinDBException;
}
