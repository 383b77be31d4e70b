/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** A request to the animator, run by {@link Animator#execute(Command)}. */
public interface Command {
	void run(Animator animator) throws ProBException;
}
