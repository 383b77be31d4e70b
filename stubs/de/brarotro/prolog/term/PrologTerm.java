/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.prolog.term;

/** A parsed formula as the animator takes it: its text and its tree. */
public final class PrologTerm {
	public final String text;
	public final Object tree;

	public PrologTerm(final String text, final Object tree) {
		this.text = text;
		this.tree = tree;
	}

	@Override
	public String toString() {
		return text;
	}
}
