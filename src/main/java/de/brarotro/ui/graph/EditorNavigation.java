package de.brarotro.ui.graph;

import de.brarotro.logging.Logger;

import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension3;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IGotoMarker;
import org.eventb.core.IConstant;
import org.eventb.core.IContextRoot;
import org.eventb.core.IEvent;
import org.eventb.core.IEventBRoot;
import org.eventb.core.IIdentifierElement;
import org.eventb.core.IMachineRoot;
import org.eventb.core.IVariable;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

/**
 * Selects Event-B elements in an open editor: by a text search where the
 * editor supports it, otherwise through a temporary marker on the element.
 */
final class EditorNavigation {

	private static final String GOTO_MARKER = "de.brarotro.ui.gotoElement";

	private EditorNavigation() {
	}

	/**
	 * Selects the named event of the given machine in the editor. Falls back
	 * to the goto-marker gesture when the text search does not find it.
	 */
	static void selectEvent(final IEditorPart editor,
			final IMachineRoot machine, final String eventName) {
		if (selectInText(editor, eventName))
			return;
		final IEvent event = findEvent(machine, eventName);
		if (event != null)
			gotoElement(editor, event);
	}

	/**
	 * Selects the named identifier of the given root in the editor: searches
	 * the name after the keyword of the section that declares it -- the sets
	 * and constants of a context, the variables of a machine -- and falls back
	 * to the goto-marker gesture when the text search does not find it.
	 */
	static void selectIdentifier(final IEditorPart editor,
			final IEventBRoot model, final String name) {
		final IIdentifierElement element = findIdentifier(model, name);
		if (element == null)
			return;
		final String keyword = element instanceof IVariable ? "variables"
				: element instanceof IConstant ? "constants" : "sets";
		if (selectInText(editor, keyword, name))
			return;
		gotoElement(editor, element);
	}

	@SuppressWarnings("deprecation")
	private static IIdentifierElement findIdentifier(final IEventBRoot model,
			final String name) {
		try {
			// Machines offer their variables, and contexts their carrier sets, then their
			// constants. Any other root offers nothing and yields null.
			final IIdentifierElement[][] candidates = model instanceof IMachineRoot ? new IIdentifierElement[][] { ((IMachineRoot) model)
					.getVariables() }
					: model instanceof IContextRoot ? new IIdentifierElement[][] {
							((IContextRoot) model).getCarrierSets(),
							((IContextRoot) model).getConstants() }
							: new IIdentifierElement[0][];
			for (final IIdentifierElement[] elements : candidates)
				for (final IIdentifierElement element : elements)
					if (element.hasIdentifierString()
							&& name.equals(element.getIdentifierString()))
						return element;
		} catch (final RodinDBException e) {
			// no element to select
		}
		return null;
	}

	private static boolean selectInText(final IEditorPart editor,
			final String keyword, final String name) {
		final IFindReplaceTarget target = editor
				.getAdapter(IFindReplaceTarget.class);
		if (!(target instanceof IFindReplaceTargetExtension3))
			return false;
		final IFindReplaceTargetExtension3 find = (IFindReplaceTargetExtension3) target;
		try {
			// the name is searched from the end of the section keyword on
			final int section = find.findAndSelect(0, "(?<![\\w'])" + keyword
					+ "(?![\\w'])", true, true, false, true);
			if (section < 0)
				return false;
			// Searches from the end of the keyword. For example, "variables" found at offset 120
			// gives start 129, and the first whole-word occurrence after it is selected.
			return find.findAndSelect(section + keyword.length(),
					"(?<![\\w'])" + Pattern.quote(name) + "(?![\\w'])", true,
					true, false, true) >= 0;
		} catch (final RuntimeException e) {
			return false;
		}
	}

	/**
	 * Selects the definition of the named event in the editor's text, if the
	 * editor supports a regular expression search. Returns whether the text
	 * selection happened; false means the caller should fall back to selecting
	 * the element itself.
	 */
	private static boolean selectInText(final IEditorPart editor,
			final String eventName) {
		final IFindReplaceTarget target = editor
				.getAdapter(IFindReplaceTarget.class);
		if (!(target instanceof IFindReplaceTargetExtension3))
			return false;
		// the lookahead keeps the name from matching the start of a longer
		// identifier
		final String regex = "\\bevent\\s+" + Pattern.quote(eventName)
				+ "(?![\\w'])";
		try {
			return ((IFindReplaceTargetExtension3) target).findAndSelect(0,
					regex, true, true, false, true) >= 0;
		} catch (final RuntimeException e) {
			// the editor could not search
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private static IEvent findEvent(final IMachineRoot machine,
			final String eventName) {
		try {
			for (final IEvent event : machine.getEvents())
				if (eventName.equals(event.getLabel()))
					return event;
		} catch (final RodinDBException e) {
			// no event to select
		}
		return null;
	}

	// Creates a temporary marker on the element and lets the editor jump to
	// it, then removes the marker again.
	private static void gotoElement(final IEditorPart editor,
			final IInternalElement event) {
		final IGotoMarker gotoMarker = editor instanceof IGotoMarker ? (IGotoMarker) editor
				: editor.getAdapter(IGotoMarker.class);
		final IResource resource = event.getRodinFile().getResource();
		// Markers can only be made on files, and without a goto target there is nothing to jump
		// with.
		if (gotoMarker == null || !(resource instanceof IFile))
			return;
		IMarker marker = null;
		try {
			marker = resource.createMarker(GOTO_MARKER);
			marker.setAttribute("element", event.getHandleIdentifier());
			gotoMarker.gotoMarker(marker);
		} catch (final CoreException e) {
			// no selection happens
			Logger.info("Could not select the event " + event.getElementName()
					+ ": " + e.getMessage());
		} catch (final RuntimeException e) {
			// the editor could not jump to the marker
		} finally {
			// Runs whether or not the jump succeeded, so the marker lives only for the jump; a
			// failed delete leaves it behind.
			if (marker != null)
				try {
					marker.delete();
				} catch (final CoreException e) {
					// leftover marker
				}
		}
	}

}
