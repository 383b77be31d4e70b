/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.rodinp.core.IElementType;
import org.rodinp.core.RodinDBException;

public interface IMachineRoot extends IEventBRoot {
	IElementType<IMachineRoot> ELEMENT_TYPE = new EventBModel.Type<>("bum", IMachineRoot[]::new);

	IVariable[] getVariables() throws RodinDBException;

	IEvent[] getEvents() throws RodinDBException;

	IRefinesMachine[] getRefinesClauses() throws RodinDBException;

	ISeesContext[] getSeesClauses() throws RodinDBException;
}
