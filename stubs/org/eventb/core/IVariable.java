/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

public interface IVariable extends IIdentifierElement {
}
