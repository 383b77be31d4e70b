/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** A request to the animator, run by {@link Animator#execute(Command)}. */
public interface Command {
	void run(Animator animator) throws ProBException;

	/** The formula that a parsed term holds. */
	static Formula formulaOf(final PrologTerm term) {
		return term.tree instanceof EventBAnimatorPart.OpenFormula
				? ((EventBAnimatorPart.OpenFormula) term.tree).getFormula() : (Formula) term.tree;
	}
}
