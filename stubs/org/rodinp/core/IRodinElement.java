/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

public interface IRodinElement {
	IRodinProject getRodinProject();

	boolean exists();
}
