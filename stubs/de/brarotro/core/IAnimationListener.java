/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core;

import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;

/** Told when the current state of the animation changes. */
public interface IAnimationListener {
	void currentStateChanged(State currentState, Operation operation);
}
