/*
 * Builds the project context-menu entry for creating theory mapping files. getContributionItems
 * takes the first element of the current selection, turns it into a project through the handler,
 * and returns no item when there is no project, no service locator, or no theory plugin. Otherwise
 * it returns one push item for COMMAND_ID, labelled by use(project). use caches its answer in
 * static fields that all instances share. It is synchronized so that the three cache fields change
 * together.
 */
package de.brarotro.ui.theorymapping;

import de.brarotro.eventb.translator.TheoryMappingFiles;
import de.brarotro.logging.Logger;
import de.brarotro.ui.ProbUiPlugin;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IEvaluationService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Contributes the "Create ProB Theory Mapping Files for Project ..." entry
 * to the context menus of projects. The label tells whether the selected
 * project uses any theory operators at all.
 */
public class CreateTheoryMappingFilesMenu extends CompoundContributionItem
		implements IWorkbenchContribution {

	/**
	 * The command that the single contributed item runs.
	 */
	static final String COMMAND_ID = "de.brarotro.ui.theorymapping.create";

	/**
	 * THEORIES when theoriesOf returns a non-empty result, NONE when it is empty, and UNKNOWN when
	 * reading it threw.
	 */
	enum Use {
		THEORIES, NONE, UNKNOWN
	}

	private IServiceLocator services;

	/**
	 * Cache of the last answer of use, guarded by the synchronized use method.
	 */
	private static IProject lastProject;
	private static Use lastUse;
	private static long lastTime;

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		// services stays null until this runs, and getContributionItems returns no items while it
		// is null.
		this.services = serviceLocator;
	}

	static synchronized Use use(IProject project) {
		long now = System.currentTimeMillis();
		// The first call always computes, because lastProject starts null. Example: after a
		// computation at time 1000, calls for the same project up to time 2999 return the cached
		// value, and a call at 3000 computes again.
		if (project.equals(lastProject) && now - lastTime < 2000) {
			return lastUse;
		}
		Use result;
		try {
			result = TheoryMappingFiles.theoriesOf(project).isEmpty() ? Use.NONE
					: Use.THEORIES;
		} catch (Exception | LinkageError e) {
			Logger.info("Could not read the theories of " + project.getName()
					+ " for the menu: " + e);
			result = Use.UNKNOWN;
		}
		// Failures are cached too, so a project that cannot be read is logged at most once per
		// two-second window.
		lastProject = project;
		lastUse = result;
		lastTime = now;
		return result;
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		IProject project = CreateTheoryMappingFilesHandler.project(firstSelected());
		if (project == null || services == null
				|| !TheoryMappingFiles.isTheoryPluginInstalled()) {
			return new IContributionItem[0];
		}
		String name = escape(project.getName());
		CommandContributionItemParameter param = new CommandContributionItemParameter(
				services, null, COMMAND_ID, CommandContributionItem.STYLE_PUSH);
		// Only NONE gets the "uses no" label; UNKNOWN falls back to the normal label, like
		// THEORIES.
		param.label = use(project) == Use.NONE
				? "Create ProB Theory Mapping Files (" + name
						+ " uses no axiomatic theory operators)"
				: "Create ProB Theory Mapping Files for Project " + name + "...";
		param.icon = ProbUiPlugin.imageDescriptorFromPlugin("de.brarotro.ui",
				"icons/prob.png");
		return new IContributionItem[] { new CommandContributionItem(param) };
	}

	/** Keeps characters like & from being read as accelerators in menu labels. */
	private static String escape(String text) {
		return text.replace("&", "&&");
	}

	private Object firstSelected() {
		ISelection selection = null;
		if (services != null) {
			IEvaluationService evaluation = services.getService(IEvaluationService.class);
			IEvaluationContext state = evaluation == null ? null
					: evaluation.getCurrentState();
			if (state != null) {
				selection = selectionIn(state);
			}
			if (selection == null) {
				ISelectionService selections = services
						.getService(ISelectionService.class);
				if (selections != null) {
					selection = selections.getSelection();
				}
			}
		}
		// Returns null for a missing or non-structured selection; an empty structured selection
		// also yields null from getFirstElement.
		return selection instanceof IStructuredSelection
				? ((IStructuredSelection) selection).getFirstElement()
				: null;
	}

	/** Prefers the selection the popup menu was opened on. */
	static ISelection selectionIn(IEvaluationContext state) {
		Object selection = state.getVariable("activeMenuSelection");
		if (!(selection instanceof IStructuredSelection)) {
			selection = state.getVariable("selection");
		}
		// Returns null when neither variable holds an ISelection, so that firstSelected falls back
		// to the selection service.
		return selection instanceof ISelection ? (ISelection) selection : null;
	}
}
