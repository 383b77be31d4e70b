/*
 * Command handler that removes each selected user formula from the state view when that view is
 * the active part.
 */
package de.brarotro.ui.stateview;

import de.brarotro.ui.stateview.statetree.StateTreeExpression;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Removes the selected state-view formulas from the user-provided set.
 */
public class RemoveFormulaHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// Context menus supply the menu selection; otherwise the event's current selection is
		// used.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}

		IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
		// Does nothing unless the selection is structured and the active part is the state view.
		if (selection instanceof IStructuredSelection
				&& activePart instanceof StateViewPart) {
			StateViewPart activeView = (StateViewPart) activePart;
			for (Object selected : ((IStructuredSelection) selection).toList()) {
				// Other selected element kinds are skipped, so a mixed selection removes only its
				// expressions.
				if (selected instanceof StateTreeExpression) {
					activeView.removeUserFormula(((StateTreeExpression) selected)
							.getStaticElement());
				}
			}
		}
		return null;
	}

}
