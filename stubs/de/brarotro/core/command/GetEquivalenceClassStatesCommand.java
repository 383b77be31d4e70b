/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** The states of a node of the last transition diagram, at most max of them. */
public final class GetEquivalenceClassStatesCommand implements Command {
	private final long id;
	private final int max;
	private List<String> states;
	private int total;

	public GetEquivalenceClassStatesCommand(final long id, final int max) {
		this.id = id;
		this.max = max;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		synchronized (CallDotCommand.classes) {
			if (id < 0 || id >= CallDotCommand.classes.size()) {
				throw new ProBException("No node " + id + " in the last transition diagram");
			}
			final List<String> all = CallDotCommand.classes.get((int) id);
			total = all.size();
			states = new ArrayList<>(all.subList(0, Math.min(max, total)));
		}
	}

	public List<String> getStates() {
		return states;
	}

	public int getTotal() {
		return total;
	}
}
