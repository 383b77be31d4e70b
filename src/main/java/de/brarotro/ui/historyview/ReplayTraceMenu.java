/*
 * Builds one entry per saved trace of the animated Event-B model each time the menu is filled.
 * Choosing an entry replays that trace through the handler's replay, passing the active window's
 * shell and the History view's status line. Each entry's icon comes from the stored replay status
 * and its tooltip from the stored detail.
 */
package de.brarotro.ui.historyview;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.ui.explorer.TraceFiles;
import de.brarotro.ui.explorer.TraceStatus;
import de.brarotro.ui.explorer.TracesLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eventb.core.IEventBRoot;

/**
 * A menu listing the saved traces of the current Event-B model; choosing one
 * replays it.
 */
public class ReplayTraceMenu extends CompoundContributionItem {

	@Override
	protected IContributionItem[] getContributionItems() {
		final Animator animator = Animator.getAnimator();
		final LanguageDependendAnimationPart ldp = animator
				.getLanguageDependendPart();
		// Without an Event-B animation the menu gets no entries.
		if (!animator.isMachineLoaded() || !(ldp instanceof EventBAnimatorPart)) {
			return new IContributionItem[0];
		}
		final IEventBRoot root = ((EventBAnimatorPart) ldp).getRoot();
		final List<IFile> traces = TraceFiles.of(root);
		if (traces.isEmpty()) {
			// A disabled placeholder tells the user there is nothing to replay, rather than
			// showing an empty menu.
			final Action none = new Action("No saved traces of "
					+ root.getComponentName()) {};
			none.setEnabled(false);
			return new IContributionItem[] { new ActionContributionItem(none) };
		}
		final IContributionItem[] items = new IContributionItem[traces.size()];
		for (int i = 0; i < items.length; i++) {
			// Entries keep the order in which the trace list returns the files.
			items[i] = new ActionContributionItem(replayAction(root, traces.get(i)));
		}
		return items;
	}

	private static Action replayAction(final IEventBRoot root, final IFile trace) {
		final Action action = new Action(TraceFiles.displayName(trace)) {
			@Override
			public void run() {
				// The window is looked up when the entry is chosen, not when the menu was built.
				// It may be null; then the replay runs with no parent shell and no status line.
				final IWorkbenchWindow window = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow();
				ReplayTraceHandler.replay(
						window == null ? null : window.getShell(),
						historyStatusLine(window), trace.getLocation().toFile(),
						root);
			}
		};
		// Icon and tooltip show the status stored when the menu was built; a tooltip is set only
		// when a detail was stored.
		action.setImageDescriptor(TracesLabelProvider.descriptor(TraceStatus.get(trace, root)));
		final String detail = TraceStatus.getDetail(trace);
		if (detail != null) {
			action.setToolTipText(detail);
		}
		return action;
	}

	/**
	 * The status line of the History view, or <code>null</code> if the view is
	 * not open.
	 */
	private static IStatusLineManager historyStatusLine(
			final IWorkbenchWindow window) {
		// A missing window, page or view each yields null, which passes through to a null result.
		final IWorkbenchPage page = window == null ? null : window.getActivePage();
		final IViewPart view = page == null ? null
				: page.findView("de.brarotro.ui.HistoryView");
		return view == null ? null : SaveTraceHandler.statusLine(view);
	}

}
