/* Stand-in for the modelling platform's database API, which cannot be had: a small working replacement. */
package org.rodinp.core;

/** The type of a root element, given by the file extension that holds it. */
public interface IElementType<T extends IInternalElement> {
	String getFileExtension();

	T[] newArray(int size);
}
