/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

public interface IInternalElement extends IRodinElement {
	String getElementName();

	String getHandleIdentifier();

	IRodinFile getRodinFile();
}
