/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.prolog.term.PrologTerm;

/** Evaluates parsed formulas in one state; fails when one has no value there. */
public final class EvaluateRawTermsCommand implements Command {
	private final String stateId;
	private final List<PrologTerm> terms;
	private final List<String> values = new ArrayList<>();

	public EvaluateRawTermsCommand(final String stateId, final List<PrologTerm> terms) {
		this.stateId = stateId;
		this.terms = terms;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		final State state = animator.requireState(stateId);
		values.clear();
		for (PrologTerm term : terms) {
			values.add(Formula.text(animator.evaluate(state, Command.formulaOf(term))));
		}
	}

	public String getStateId() {
		return stateId;
	}

	public List<String> getValues() {
		return values;
	}
}
