/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.List;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** Runs several commands in one call. */
public final class ComposedCommand implements Command {
	private final List<? extends Command> commands;

	public ComposedCommand(final List<? extends Command> commands) {
		this.commands = commands;
	}

	@Override
	public void run(final Animator animator) throws ProBException {
		for (Command c : commands) {
			c.run(animator);
		}
	}
}
