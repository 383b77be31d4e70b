/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.exceptions;

import de.brarotro.logging.Logger;

/** A failure of the animator. */
public class ProBException extends Exception {
	private static final long serialVersionUID = 1L;
	private boolean notified;

	public ProBException(final String message) {
		super(message);
	}

	/** Tells the user of the failure, once however often it is called. */
	public synchronized void notifyUserOnce() {
		if (!notified) {
			notified = true;
			Logger.notifyUser(getMessage(), this);
		}
	}
}
