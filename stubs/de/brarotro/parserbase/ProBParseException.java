/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.parserbase;

import de.brarotro.exceptions.ProBException;

/** A formula that cannot be parsed. */
public class ProBParseException extends ProBException {
	private static final long serialVersionUID = 1L;

	public ProBParseException(final String message) {
		super(message);
	}
}
