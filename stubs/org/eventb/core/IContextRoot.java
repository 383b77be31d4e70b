/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import org.rodinp.core.IElementType;
import org.rodinp.core.RodinDBException;

public interface IContextRoot extends IEventBRoot {
	IElementType<IContextRoot> ELEMENT_TYPE = new EventBModel.Type<>("buc", IContextRoot[]::new);

	ICarrierSet[] getCarrierSets() throws RodinDBException;

	IConstant[] getConstants() throws RodinDBException;

	IExtendsContext[] getExtendsClauses() throws RodinDBException;
}
