/*
 * Command handler that takes the first selected state-view element, turns it into expression text
 * via StateFormulas.expressionOf, and opens the table view on that expression.
 */
package de.brarotro.ui.stateview;

import de.brarotro.ui.table.TableViewPart;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the ProB table view for the selected state-view expression.
 */
public class ShowTableHandler extends AbstractHandler {

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// getActiveMenuSelection works for context menus, getCurrentSelection
		// for selection commands
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}

		// Any selection that is not structured ends the command silently.
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		Object selected = ((IStructuredSelection) selection).getFirstElement();

		// This is null for predicates, substitutions and non-formula elements, so they open no
		// table.
		String expression = StateFormulas.expressionOf(selected);
		if (expression == null) {
			return null;
		}

		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		try {
			// showView opens or activates the view by its id; the cast assumes that id maps to a
			// TableViewPart.
			TableViewPart tableView = (TableViewPart) window.getActivePage()
					.showView("de.brarotro.ui.TableView");
			tableView.showExpressionTable(expression);
		} catch (PartInitException e) {
			// A view that fails to open is reported to the command framework rather than
			// swallowed.
			throw new ExecutionException("Could not open the ProB Table view",
					e);
		}
		return null;
	}

}
