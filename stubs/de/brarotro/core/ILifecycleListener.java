/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core;

/** Told when a model is loaded or the animator is reset. */
public interface ILifecycleListener {
	void reset();
}
