/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.exceptions.ProBException;

/** Takes an operation from the current state: its destination becomes the current state. */
public final class ExecuteOperationCommand {
	private ExecuteOperationCommand() {
	}

	public static void executeOperation(final Animator animator, final Operation operation) throws ProBException {
		animator.getHistory().add(operation, animator.requireState(operation.getDestination()));
	}
}
