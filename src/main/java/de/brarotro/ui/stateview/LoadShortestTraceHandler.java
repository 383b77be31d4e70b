package de.brarotro.ui.stateview;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.exceptions.ProBException;

/** Replaces the history by the shortest trace from the root to the current state. */
public class LoadShortestTraceHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) {
		final Animator animator = Animator.getAnimator();
		if (animator.getCurrentState() != null) {
			if (!loadShortestTraceTo(animator, animator.getCurrentState().getId())) {
				MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "ProB",
						"No trace from the root leads to state " + animator.getCurrentState().getId() + ".");
			}
		}
		return null;
	}

	/** Makes the state current through the shortest trace to it; false when no trace leads there. */
	public static boolean loadShortestTraceTo(final Animator animator, final String stateId) {
		try {
			final List<Operation> path = animator.pathTo(stateId);
			if (path == null) {
				return false;
			}
			animator.replay(path);
			return true;
		} catch (ProBException e) {
			e.notifyUserOnce();
			return false;
		}
	}
}
