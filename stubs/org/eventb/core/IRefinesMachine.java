/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.rodinp.core.RodinDBException;

public interface IRefinesMachine {
	boolean hasAbstractMachineName() throws RodinDBException;

	IMachineRoot getAbstractMachineRoot() throws RodinDBException;
}
