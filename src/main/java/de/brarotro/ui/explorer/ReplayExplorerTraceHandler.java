package de.brarotro.ui.explorer;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.eventb.StartAnimationHandler;
import de.brarotro.ui.historyview.ReplayTraceHandler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eventb.core.IEventBRoot;

/**
 * Replays the selected trace of the Model Explorer with ProB. The model is
 * started first when needed.
 */
public class ReplayExplorerTraceHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TraceNode trace = selectedTrace(event);
		if (trace != null) {
			replay(HandlerUtil.getActiveShell(event), trace);
		}
		return null;
	}

	/** Makes sure the trace's model is animated, then runs the replay. */
	static void replay(Shell shell, TraceNode trace) {
		IEventBRoot root = trace.getParent().getRoot();
		if (!ensureAnimated(root)) {
			return;
		}
		ReplayTraceHandler.replay(shell, null, trace.getFile().getLocation().toFile(), root);
	}

	/** The first selected element (active menu selection first), if it is a trace node. */
	static TraceNode selectedTrace(ExecutionEvent event) {
		// The context menu's selection comes first; when the command runs outside a context menu,
		// the current selection is used.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		Object element = ((IStructuredSelection) selection).getFirstElement();
		// Only the first element counts, so a multiple selection acts on its first trace only.
		return element instanceof TraceNode ? (TraceNode) element : null;
	}

	/**
	 * Starts the model's animation if it is not already animating, without
	 * asking. Returns false when the model could not be started (the error is
	 * notified then).
	 */
	static boolean ensureAnimated(IEventBRoot root) {
		if (isAnimated(root)) {
			return true;
		}
		try {
			// Started without asking, even when another model is being animated.
			StartAnimationHandler.startAnimation(root);
			return true;
		} catch (ProBException e) {
			// The error is shown to the user here; false makes callers stop without replaying.
			e.notifyUserOnce();
			return false;
		}
	}

	private static boolean isAnimated(IEventBRoot root) {
		Animator animator = Animator.getAnimator();
		LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		// Only a loaded, non-dirty Event-B animation of this very root counts; any other state
		// starts the model anew.
		return animator.isMachineLoaded() && !animator.isDirty() && ldp instanceof EventBAnimatorPart
				&& root.equals(((EventBAnimatorPart) ldp).getRoot());
	}
}
