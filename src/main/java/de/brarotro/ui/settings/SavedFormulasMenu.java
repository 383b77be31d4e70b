/*
 * Builds a drop-down tool item whose menu is built anew each time it opens. The menu lists the
 * saved formulas of one kind, grouped by command, and adds items to save the field's formula,
 * remove a saved formula and open the settings file. It reads the field text and the host's
 * current command at the moment it is built, and every item acts on those captured values.
 * Reading, adding and removing entries go through ModelSettings; results go to the host's status
 * line and failures to an error dialog.
 */
package de.brarotro.ui.settings;

import de.brarotro.ui.settings.ModelSettings.Kind;
import de.brarotro.ui.settings.ModelSettings.SavedFormula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eventb.core.IEventBRoot;

/**
 * The drop-down button offering the formulas saved in the settings file of the
 * animated model, and saving the formula in the input field.
 */
public final class SavedFormulasMenu {

	/** The interpreter-specific parts of saving and removing formulas. */
	public interface Host {

		/** The command the saved formulas are offered for, or null when saving is not available. */
		String currentCommand();

		/** The command as shown to the user. */
		String commandName(String command);

		/** Shows the formula saved under the command. */
		void show(String formula, String command);

		/** Reports a result to the user. */
		void status(String message);
	}

	/**
	 * Runs for a formula picked from a grouped list: in the main menu it shows the formula, and in
	 * the cascade it removes it.
	 */
	private interface Action {
		void run(SavedFormula saved);
	}

	/**
	 * Formulas longer than this many characters are cut in menu labels, and their full text
	 * becomes the tooltip.
	 */
	private static final int MAX_LABEL = 50;

	private final Kind kind;
	private final Text field;
	private final Host host;

	public SavedFormulasMenu(final Composite row, final Kind kind, final Text field, final Host host) {
		this.kind = kind;
		this.field = field;
		this.host = host;
		final ToolBar toolBar = new ToolBar(row, SWT.FLAT);
		final ToolItem item = new ToolItem(toolBar, SWT.DROP_DOWN);
		item.setText("Saved");
		item.setToolTipText(
				"Formulas saved for the animated machine or context, in its settings file (e.g. M1/M1.probsettings): choose one, or save the formula in the field");
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The menu opens just below the button's lower-left corner, converted from tool
				// bar coordinates to display coordinates.
				final Rectangle bounds = item.getBounds();
				final Point location = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
				// A new menu per click picks up the current settings file, field text and command.
				final Menu menu = createMenu(toolBar);
				menu.setLocation(location);
				menu.setVisible(true);
			}
		});
	}

	private Menu createMenu(final Composite parent) {
		final Menu menu = new Menu(parent);
		// Each menu is disposed once it hides, since the next click builds a new one; the disposal
		// is queued with asyncExec rather than done inside the hide event.
		menu.addListener(SWT.Hide, event -> parent.getDisplay().asyncExec(menu::dispose));
		final IEventBRoot model = ModelSettings.animatedModel();
		// Without an animated model, the menu holds only this disabled note.
		if (model == null) {
			disabled(menu, "No model is being animated");
			return menu;
		}
		final List<SavedFormula> saved = ModelSettings.formulas(model, kind);
		final String error = ModelSettings.readError(model);
		// The formula in the field is what saving would remember
		final String formula = field.getText().trim();
		final String command = host.currentCommand();
		// At most one note is shown, and a read error takes precedence over the empty-list note;
		// the list below is still added from whatever formulas were returned.
		if (error != null) {
			disabled(menu, "The settings file has an error: " + shorten(error, 60));
		} else if (saved.isEmpty()) {
			disabled(menu, "No formulas saved for " + model.getComponentName());
		}
		// Picking a formula passes the host the command it was saved for, which can differ from
		// the current command.
		addGrouped(menu, saved, command, new Action() {
			@Override
			public void run(final SavedFormula formula) {
				host.show(formula.formula, formula.command);
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		final MenuItem save = new MenuItem(menu, SWT.PUSH);
		// With a non-empty field this calls commandName even when the command is null; the item is
		// then disabled below.
		save.setText(formula.isEmpty() ? "Save Formula (the field is empty)"
				: "Save Formula for " + escape(host.commandName(command)));
		// Saving needs text in the field, a command from the host and a settings file without a
		// read error.
		save.setEnabled(!formula.isEmpty() && command != null && error == null);
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// This saves the text captured when the menu was built, not whatever the field
				// holds later.
				save(model, formula, command);
			}
		});
		// Removing a formula uses a cascading menu
		final MenuItem removeItem = new MenuItem(menu, SWT.CASCADE);
		removeItem.setText("Remove Saved Formula");
		removeItem.setEnabled(!saved.isEmpty() && error == null);
		final Menu remove = new Menu(removeItem);
		removeItem.setMenu(remove);
		addGrouped(remove, saved, command, new Action() {
			@Override
			public void run(final SavedFormula formula) {
				remove(model, formula);
			}
		});
		// The item is enabled only if the file exists at the moment the menu is built.
		final IFile file = ModelSettings.file(model);
		final MenuItem open = new MenuItem(menu, SWT.PUSH);
		open.setText("Open Settings File");
		open.setEnabled(file.exists());
		open.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				openFile(file);
			}
		});
		return menu;
	}

	/**
	 * The formulas are grouped by the command they are saved for, the group of
	 * the current command first, the others in the order they appear in the
	 * file. Empty groups are not shown.
	 */
	private void addGrouped(final Menu menu, final List<SavedFormula> saved, final String command,
			final Action action) {
		// Putting the current command in first fixes its group at the head of this
		// insertion-ordered map; if no formula has that command, the group stays empty and is
		// skipped below.
		final Map<String, List<SavedFormula>> groups = new LinkedHashMap<>();
		if (command != null) {
			groups.put(command, new ArrayList<>());
		}
		for (final SavedFormula formula : saved) {
			// Formulas with a null command collect under the null key, which LinkedHashMap allows.
			List<SavedFormula> group = groups.get(formula.command);
			if (group == null) {
				group = new ArrayList<>();
				groups.put(formula.command, group);
			}
			group.add(formula);
		}
		boolean first = true;
		for (final Map.Entry<String, List<SavedFormula>> group : groups.entrySet()) {
			if (group.getValue().isEmpty()) {
				continue;
			}
			// The null-command group gets no heading, and a separator goes only before a heading
			// that follows another group. For example, saved commands B, A, B with current command
			// A give heading A, its item, a separator, then heading B with two items.
			if (group.getKey() != null) {
				if (!first) {
					new MenuItem(menu, SWT.SEPARATOR);
				}
				disabled(menu, host.commandName(group.getKey()) + ":");
			}
			first = false;
			for (final SavedFormula formula : group.getValue()) {
				final MenuItem item = new MenuItem(menu, SWT.PUSH);
				// A 60-character formula shows its first 50 characters after whitespace is
				// collapsed, plus an ellipsis; the length check uses the raw text.
				item.setText(escape(shorten(formula.formula, MAX_LABEL)));
				if (formula.formula.length() > MAX_LABEL) {
					item.setToolTipText(formula.formula);
				}
				item.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						action.run(formula);
					}
				});
			}
		}
	}

	/**
	 * SWT menu text treats & as a mnemonic marker, so doubling it shows a literal ampersand.
	 */
	private static String escape(final String text) {
		return text.replace("&", "&&");
	}

	/**
	 * Runs of whitespace, including newlines, become one space before the cut; with max 5, "a
	 * b\nc d e" becomes "a b c d e" and then "a b c" followed by an ellipsis.
	 */
	private static String shorten(final String text, final int max) {
		final String line = text.replaceAll("\\s+", " ");
		return line.length() <= max ? line : line.substring(0, max) + "\u2026";
	}

	private static void disabled(final Menu menu, final String text) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(escape(text));
		item.setEnabled(false);
	}

	private void save(final IEventBRoot model, final String formula, final String command) {
		try {
			// A false result from add is reported as the formula already being saved for that
			// command.
			if (ModelSettings.add(model, kind, formula, command)) {
				host.status("Saved the formula for " + host.commandName(command) + " in "
						+ ModelSettings.file(model).getFullPath());
			} else {
				host.status("The formula is already saved for " + host.commandName(command) + ".");
			}
		} catch (final CoreException e) {
			MessageDialog.openError(field.getShell(), "Save Formula", "Could not save the formula: " + e.getMessage());
		}
	}

	private void remove(final IEventBRoot model, final SavedFormula formula) {
		try {
			ModelSettings.remove(model, kind, formula.formula, formula.command);
			host.status("Removed the saved formula " + formula.formula);
		} catch (final CoreException e) {
			MessageDialog.openError(field.getShell(), "Remove Saved Formula",
					"Could not remove the formula: " + e.getMessage());
		}
	}

	private void openFile(final IFile file) {
		// The file opens in the default text editor of the active page, whatever its type.
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
		} catch (final PartInitException e) {
			MessageDialog.openError(field.getShell(), "Open Settings File",
					"Could not open " + file.getFullPath() + ": " + e.getMessage());
		}
	}
}
