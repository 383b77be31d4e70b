/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Variable;
import de.brarotro.exceptions.ProBException;

/** The values of the constants and variables in a state. */
public final class GetStateValuesCommand implements Command {
	private final String stateId;
	private List<Variable> result;

	public GetStateValuesCommand(final String stateId) {
		this.stateId = stateId;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		result = new ArrayList<>(animator.requireState(stateId).getValues().values());
	}

	public List<Variable> getResult() {
		return result;
	}
}
