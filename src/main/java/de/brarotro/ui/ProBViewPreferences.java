/*
 * Shows one checkbox whose value is saved under the key that DetachedViews.isEnabled reads, so it
 * decides whether newly created Console, Graph and Table views are moved into a separate window.
 */
package de.brarotro.ui;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences for view docking.
 */
public class ProBViewPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public ProBViewPreferences() {
		super(GRID);
		// This must be the same plugin store that DetachedViews.isEnabled queries, or the checkbox
		// would have no effect.
		setPreferenceStore(ProbUiPlugin.getDefault().getPreferenceStore());
		setDescription("Settings of ProB for Rodin's views.");
	}

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(
			DetachedViews.PREFERENCE,
			"Open the ProB Console, Graph and Table views in a separate window",
			getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		// no workbench-specific initialisation is needed
	}
}
