/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.core.Formula;
import de.brarotro.core.domainobjects.EvaluationElement;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

/** Evaluates inserted formulas in a state. */
public final class EvaluationGetValuesCommand implements Command {

	/** The value of a formula in a state. */
	public static final class EvaluationResult {
		private final boolean active;
		private final boolean error;
		private final boolean predicate;
		private final String text;

		EvaluationResult(final boolean active, final boolean error, final boolean predicate, final String text) {
			this.active = active;
			this.error = error;
			this.predicate = predicate;
			this.text = text;
		}

		public boolean isActive() {
			return active;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isPredicate() {
			return predicate;
		}

		public boolean isPredicateTrue() {
			return predicate && "TRUE".equals(text);
		}

		public String getText() {
			return text;
		}
	}

	private final String stateId;
	private final Collection<EvaluationElement> elements;
	private final Map<EvaluationElement, EvaluationResult> result = new LinkedHashMap<>();

	public EvaluationGetValuesCommand(final String stateId, final Collection<EvaluationElement> elements) {
		this.stateId = stateId;
		this.elements = elements;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		final State state = animator.requireState(stateId);
		for (EvaluationElement element : elements) {
			result.put(element, evaluate(animator, state, element));
		}
	}

	static EvaluationResult evaluate(final Animator animator, final State state, final EvaluationElement element)
			throws ProBException {
		final Formula f = Command.formulaOf(element.formula);
		for (String id : f.identifiers()) {
			if (!animator.getModel().environment(state).containsKey(id)) {
				return new EvaluationResult(false, false, f.isPredicate(), "");
			}
		}
		try {
			return new EvaluationResult(true, false, f.isPredicate(), Formula.text(f.eval(animator.getModel()
					.environment(state))));
		} catch (Formula.EvalError e) {
			return new EvaluationResult(true, true, f.isPredicate(), e.getMessage());
		}
	}

	/** The value of the element in the state, not shortened. */
	public static EvaluationResult getFullValue(final State state, final EvaluationElement element)
			throws ProBException {
		return evaluate(Animator.getAnimator(), state, element);
	}

	public Map<EvaluationElement, EvaluationResult> getResult() {
		return result;
	}
}
