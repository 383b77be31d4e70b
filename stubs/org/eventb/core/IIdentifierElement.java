/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IIdentifierElement extends IInternalElement {
	boolean hasIdentifierString() throws RodinDBException;

	String getIdentifierString() throws RodinDBException;
}
