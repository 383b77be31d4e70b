/*
 * Lists LTL counter-examples as a tree. addCounterExample puts one root row per formula on top,
 * with a child row for each step and a closing row for how the path ends. Each step row stores the
 * path prefix up to and including that step as its data. Double-clicking a step replays that
 * prefix in the animator, so the state after that step becomes current. The formula row and the
 * closing row store no list, so double-clicking them does nothing.
 */
package de.brarotro.ui.ltl;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.ltl.CounterExample;
import de.brarotro.exceptions.ProBException;
import de.brarotro.logging.Logger;

/**
 * Shows the counter-examples of LTL checks: each one with its steps, the step where its loop
 * starts marked. A double click on a step makes its state the current one.
 */
public final class CounterExampleViewPart extends ViewPart {
	public static final String VIEW_ID = "de.brarotro.ui.ltl.CounterExampleView";

	private Tree tree;

	/** Opens the view in the active page; null when it cannot be opened. Runs on the UI thread. */
	public static CounterExampleViewPart showDefault() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final IWorkbenchPage page = window == null ? null : window.getActivePage();
		// A missing window and a missing page both give null here, not an exception.
		if (page == null) {
			return null;
		}
		try {
			return (CounterExampleViewPart) page.showView(VIEW_ID);
		} catch (PartInitException e) {
			Logger.notifyUser("Could not open the LTL Counter-Example view", e);
			return null;
		}
	}

	@Override
	public void createPartControl(final Composite parent) {
		tree = new Tree(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		tree.setFont(CounterExampleResources.getNormalFont());
		tree.setBackground(CounterExampleResources.getBackgroundColor());
		// DefaultSelection fires on a double click or on Enter; only step rows hold a List, so
		// only they trigger a replay.
		tree.addListener(SWT.DefaultSelection, e -> {
			final Object data = e.item == null ? null : e.item.getData();
			if (data instanceof List) {
				@SuppressWarnings("unchecked")
				final List<Operation> path = (List<Operation>) data;
				try {
					Animator.getAnimator().replay(path);
				} catch (ProBException ex) {
					ex.notifyUserOnce();
				}
			}
		});
	}

	/** Adds the counter-example on top, expanded. */
	public void addCounterExample(final CounterExample counterExample) {
		// Index 0 puts the newest counter-example above the older ones.
		final TreeItem root = new TreeItem(tree, SWT.NONE, 0);
		root.setText("\u00ac " + counterExample.getFormula());
		root.setFont(CounterExampleResources.getBoldFont());
		final List<Operation> path = counterExample.getPath();
		for (int i = 0; i < path.size(); i++) {
			final TreeItem step = new TreeItem(root, SWT.NONE);
			// The loop entry counts steps from 1. With a loop entry of 3, the step at i = 2, shown
			// as "3.", is marked in bold.
			final boolean loopStart = i + 1 == counterExample.getLoopEntry();
			step.setText((i + 1) + ". " + path.get(i) + "  \u2192 state " + path.get(i).getDestination()
					+ (loopStart ? "   (the loop starts here)" : ""));
			if (loopStart) {
				step.setFont(CounterExampleResources.getBoldFont());
			}
			// Steps 1 to i + 1 are stored, so replaying them leads from the root to this step's
			// destination state.
			step.setData(path.subList(0, i + 1));
		}
		final TreeItem end = new TreeItem(root, SWT.NONE);
		// A negative loop entry is read as a deadlock; any other value names the step after which
		// the path loops back.
		end.setText(counterExample.getLoopEntry() < 0 ? "deadlock: the last state repeats forever"
				: "then back to the state after step " + counterExample.getLoopEntry());
		root.setExpanded(true);
		tree.setSelection(root);
	}

	@Override
	public void setFocus() {
		tree.setFocus();
	}
}
