/*
 * Binds the navigator's open action to a replay of the selected trace. init creates one replay
 * action. fillActionBars installs it as the OPEN handler only while exactly one trace node is
 * selected. The action reads the selection again when it runs, so if the selection has changed in
 * between, nothing happens.
 */
package de.brarotro.ui.explorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;

/**
 * Makes {@code Replay Trace with ProB} the open action of a single selected
 * trace node in the Model Explorer.
 */
public class TraceActionProvider extends CommonActionProvider {

	private ICommonActionExtensionSite site;
	private Action replay;

	@Override
	public void init(ICommonActionExtensionSite actionSite) {
		super.init(actionSite);
		this.site = actionSite;
		this.replay = new Action("Replay Trace with ProB") {
			@Override
			public void run() {
				TraceNode trace = selectedTrace();
				if (trace != null) {
					ReplayExplorerTraceHandler.replay(actionSite.getViewSite().getShell(), trace);
				}
			}
		};
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		if (selectedTrace() != null) {
			actionBars.setGlobalActionHandler(ICommonActionConstants.OPEN, replay);
		}
	}

	private TraceNode selectedTrace() {
		ISelection selection = site.getStructuredViewer().getSelection();
		// A multi-selection counts as no trace, so it neither installs the open handler nor
		// triggers a replay.
		if (!(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() != 1) {
			return null;
		}
		Object element = ((IStructuredSelection) selection).getFirstElement();
		return element instanceof TraceNode ? (TraceNode) element : null;
	}
}
