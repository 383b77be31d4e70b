package de.brarotro.ui.stateview;

import de.brarotro.ui.graph.GraphViewPart;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the ProB graph view for the selected state-view formula. There is one
 * handler per supported kind of graph (value graph and projection diagram).
 */
public abstract class ShowGraphHandler extends AbstractHandler {

	/**
	 * The projection diagram of a formula, shown as a transition diagram.
	 */
	public static final class Projection extends ShowGraphHandler {
		public Projection() {
			super("transition_diagram");
		}
	}

	/**
	 * The value graph of a formula, i.e. the graph which visualizes the value
	 * of the given expression.
	 */
	public static final class Value extends ShowGraphHandler {
		public Value() {
			super("expr_as_graph");
		}
	}

	/**
	 * Passed unchanged to GraphViewPart.showFormulaGraph and selects which kind of graph is drawn.
	 */
	private final String graphCommand;

	protected ShowGraphHandler(final String graphCommand) {
		this.graphCommand = graphCommand;
	}

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// getActiveMenuSelection works for context menus, getCurrentSelection
		// for selection commands
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}

		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		// Only the first selected element is used; further ones are ignored.
		Object selected = ((IStructuredSelection) selection).getFirstElement();

		// Anything that is not a variable or a non-empty formula ends the command silently.
		String formulaString = StateFormulas.formulaOf(selected);
		if (formulaString == null) {
			return null;
		}

		IWorkbenchWindow window = HandlerUtil
				.getActiveWorkbenchWindowChecked(event);
		try {
			// Opens or activates the view with this id; the cast fails if the id belongs to
			// another part class.
			GraphViewPart graphView = (GraphViewPart) window.getActivePage()
					.showView("de.brarotro.ui.GraphView");
			graphView.showFormulaGraph(graphCommand, formulaString);
		} catch (PartInitException e) {
			// Failure to open the view is reported as a command execution error.
			throw new ExecutionException("Could not open the ProB Graph view",
					e);
		}
		return null;
	}

}
