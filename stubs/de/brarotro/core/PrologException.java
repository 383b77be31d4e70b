/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core;

import de.brarotro.exceptions.ProBException;

/** An error that the animator reports for a command. */
public class PrologException extends ProBException {
	private static final long serialVersionUID = 1L;

	public PrologException(final String message) {
		super(message);
	}
}
