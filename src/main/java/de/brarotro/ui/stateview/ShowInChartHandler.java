/*
 * Opens the history chart view and adds one plot for each selected element from which
 * StateFormulas.formulaOf gets a formula; when the Event-B part says a formula is a set, the plot
 * is its cardinality.
 */
package de.brarotro.ui.stateview;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.ui.chart.HistoryChartViewPart;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Sends the selected formulas to the "ProB History Chart" view.
 *
 * A set-valued formula is plotted as the size of the set.
 *
 * Shows the view and adds one plot per selected formula.
 */
public class ShowInChartHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The context-menu selection wins; the current selection is used only when no menu
		// selection is present.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		HistoryChartViewPart chart;
		try {
			// showView opens or activates the view; the id must belong to a HistoryChartViewPart,
			// else the cast throws ClassCastException. The view is shown even when no selected
			// element gives a formula.
			chart = (HistoryChartViewPart) window.getActivePage()
					.showView("de.brarotro.ui.HistoryChartView");
		} catch (PartInitException e) {
			throw new ExecutionException("Could not open the ProB History Chart view", e);
		}
		for (Object element : ((IStructuredSelection) selection).toList()) {
			String formula = StateFormulas.formulaOf(element);
			if (formula != null) {
				// For example a set-valued S is added as card(S); other formulas, and every
				// formula when the animator is not Event-B, are added unchanged.
				chart.addFormula(isSet(formula) ? "card(" + formula + ")" : formula);
			}
		}
		return null;
	}

	private static boolean isSet(final String formula) {
		LanguageDependendAnimationPart part = Animator.getAnimator().getLanguageDependendPart();
		return part instanceof EventBAnimatorPart && ((EventBAnimatorPart) part).isSetExpression(formula);
	}
}
