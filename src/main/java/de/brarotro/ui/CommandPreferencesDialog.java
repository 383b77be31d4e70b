/*
 * Shows a dialog for chosen ProB preferences and sends the user's changes back to ProB. The static
 * open method first asks ProB for the preference infos on the calling thread. It then builds one
 * Editor per info in a scrolled two-column grid and waits for the dialog to close. okPressed
 * checks every editor and stores in changed the values that differ from ProB's current ones. open
 * reads changed after the dialog closes and sets those values in a system job. That job hands the
 * error report and the refresh callback back to the UI thread.
 */
package de.brarotro.ui;

import de.brarotro.core.Animator;
import de.brarotro.core.command.CommandPreferences;
import de.brarotro.core.command.GetPreferenceInfosCommand;
import de.brarotro.exceptions.ProBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog showing the ProB preferences used for a particular thing. The changed values are set in
 * ProB in a background job, after which a given callback is run.
 */
public final class CommandPreferencesDialog extends Dialog {

	/** The "Restore Defaults" button. */
	private static final int DEFAULTS_ID = IDialogConstants.CLIENT_ID + 1;

	/** Integer types with an explicit range, such as range(1,10). */
	private static final Pattern RANGE = Pattern.compile("range\\((-?\\d+),(-?\\d+)\\)");

	private final String what;
	/**
	 * The infos are kept in the order ProB returned them; createDialogArea makes one editor for
	 * each, in that order.
	 */
	private final List<GetPreferenceInfosCommand.Info> infos;
	/**
	 * Filled only in createDialogArea, so it is empty until the dialog is opened; Restore Defaults
	 * and OK both work through it.
	 */
	private final List<Editor> editors = new ArrayList<>();

	/** The changed values if the user pressed OK. */
	private Map<String, String> changed = Collections.emptyMap();

	/**
	 * Shows the preferences in a dialog and sets the changed ones in ProB.
	 *
	 * @param shell the parent
	 * @param what what the preferences are for
	 * @param preferences the ProB names of the preferences to show
	 * @param refresh called after the values are set or setting them failed
	 */
	public static void open(final Shell shell, final String what, final List<String> preferences, final Runnable refresh) {
		final String title = "Preferences for " + what;
		// An empty list returns before ProB is called; ProB returning no infos gives the same
		// message further down.
		if (preferences.isEmpty()) {
			MessageDialog.openInformation(shell, title, what + " has no preferences.");
			return;
		}

		final Animator animator = Animator.getAnimator();
		final List<GetPreferenceInfosCommand.Info> infos;
		try {
			// This call blocks the calling thread until ProB answers. On a ProBException an error
			// dialog is shown and the preferences dialog is never opened.
			infos = Animator.callQuietly(new Animator.ProBCall<List<GetPreferenceInfosCommand.Info>>() {
				@Override
				public List<GetPreferenceInfosCommand.Info> call() throws ProBException {
					return GetPreferenceInfosCommand.getInfos(animator, preferences);
				}
			});
		} catch (final ProBException e) {
			MessageDialog.openError(shell, title, "ProB could not list the preferences:\n\n" + e.getMessage());
			return;
		}
		if (infos.isEmpty()) {
			MessageDialog.openInformation(shell, title, what + " has no preferences.");
			return;
		}

		final CommandPreferencesDialog dialog = new CommandPreferencesDialog(shell, what, infos);
		// Cancel, or OK with no changed value, returns here, so no job runs and refresh is not
		// called.
		if (dialog.open() != Window.OK || dialog.changed.isEmpty()) {
			return;
		}

		// Holds the map that okPressed stored just before the dialog closed; its order follows the
		// editors.
		final Map<String, String> values = dialog.changed;
		final Job job = new Job("Setting ProB preferences") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				String error = null;
				try {
					Animator.callQuietly(new Animator.ProBCall<Void>() {
						@Override
						public Void call() throws ProBException {
							CommandPreferences.set(animator, values);
							return null;
						}
					});
				} catch (final ProBException e) {
					error = e.getMessage();
				}
				// A final copy is needed so that the anonymous Runnable can read the error.
				final String message = error;

				// The job runs off the UI thread, so the error dialog and refresh are posted to
				// the display. If the display is already disposed, refresh is skipped.
				final Display display = shell.getDisplay();
				if (display.isDisposed()) {
					return Status.OK_STATUS;
				}
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						// If the shell has been disposed, the error is dropped, but refresh still
						// runs after both success and failure.
						if (message != null && !shell.isDisposed()) {
							MessageDialog.openError(shell, title, "ProB could not set the preferences:\n\n" + message);
						}
						refresh.run();
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A system job does not appear as a user-visible progress entry.
		job.setSystem(true);
		job.schedule();
	}

	private CommandPreferencesDialog(final Shell shell, final String what, final List<GetPreferenceInfosCommand.Info> infos) {
		super(shell);
		this.what = what;
		this.infos = infos;
		// Adds RESIZE to the style; isResizable below also returns true.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Preferences for " + what);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);

		final Label intro = new Label(area, SWT.WRAP);
		intro.setText("ProB preferences used for " + what
				+ ". OK sets them and computes it again. Hover over a preference for its name in ProB.");
		// The width hint gives the wrapping label a fixed width to wrap at; without it the label
		// would stay on one line.
		GridDataFactory.fillDefaults().grab(true, false).hint(520, SWT.DEFAULT).applyTo(intro);

		final ScrolledComposite scrolled = new ScrolledComposite(area, SWT.V_SCROLL);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		final Composite grid = new Composite(scrolled, SWT.NONE);
		grid.setLayout(new GridLayout(2, false));
		for (final GetPreferenceInfosCommand.Info info : infos) {
			editors.add(new Editor(grid, info));
		}
		scrolled.setContent(grid);
		// The preferred size of the filled grid becomes the scroll minimum, so the scrollbar
		// appears once the visible area is smaller.
		final Point size = grid.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrolled.setMinSize(size);
		// Width is at least 520 and height at most 450. For example, a grid of 300 by 900 gives a
		// hint of 520 by 450, and the rest is scrolled.
		GridDataFactory.fillDefaults().grab(true, true).hint(Math.max(520, size.x), Math.min(size.y, 450)).applyTo(scrolled);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// It is created before the inherited OK and Cancel buttons, so it comes first in the
		// button bar.
		createButton(parent, DEFAULTS_ID, "Restore Defaults", false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		if (buttonId == DEFAULTS_ID) {
			for (final Editor editor : editors) {
				// Only the widgets are reset; the dialog stays open and nothing reaches ProB
				// unless OK is pressed afterwards.
				editor.setValue(editor.info.getDefaultValue());
			}
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (final Editor editor : editors) {
			// The trimmed text is both checked and compared. At the first invalid editor OK is
			// stopped, that control gets focus, and changed keeps its earlier value.
			final String value = editor.getValue().trim();
			final String error = editor.check(value);
			if (error != null) {
				MessageDialog.openError(getShell(), "Preferences for " + what, error);
				editor.focus();
				return;
			}
			// A value equal to ProB's current one is left out, so typing " 10 " when the current
			// value is "10" sends nothing.
			if (!value.equals(editor.info.getCurrentValue())) {
				values.put(editor.info.getName(), value);
			}
		}
		changed = values;
		super.okPressed();
	}

	/**
	 * Controls the editing of one preference. Boolean preferences are presented as checkboxes and
	 * preferences with only certain possible values as a combo box. The others are presented as
	 * text fields, colours with a "..." button which opens a colour dialog.
	 */
	static final class Editor {
		/**
		 * The constructor sets exactly one of check, combo and text, and setValue, getValue and
		 * focus branch on which one is non-null.
		 */
		private final GetPreferenceInfosCommand.Info info;
		private Button check;
		private Combo combo;
		Text text;

		Editor(final Composite parent, final GetPreferenceInfosCommand.Info info) {
			this.info = info;

			final String tooltip = info.getName() + " (default: " + info.getDefaultValue() + ")";
			final String type = info.getType();
			// The bool type is tested first, so a boolean never becomes a combo even if it lists
			// possible values.
			if ("bool".equals(type)) {
				check = new Button(parent, SWT.CHECK);
				check.setText(info.getDescription());
				check.setToolTipText(tooltip);
				// The checkbox shows the description itself, so it spans both columns instead of
				// taking a label.
				GridDataFactory.fillDefaults().span(2, 1).applyTo(check);
			} else {
				final Label label = new Label(parent, SWT.NONE);
				label.setText(info.getDescription() + ":");
				label.setToolTipText(tooltip);
				// A non-empty value list takes precedence over the rgb_color type.
				if (!info.getValues().isEmpty()) {
					combo = new Combo(parent, SWT.READ_ONLY);
					combo.setItems(info.getValues().toArray(new String[0]));
					combo.setToolTipText(tooltip);
					combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				} else if ("rgb_color".equals(type)) {
					final Composite row = new Composite(parent, SWT.NONE);
					final GridLayout layout = new GridLayout(2, false);
					layout.marginWidth = 0;
					layout.marginHeight = 0;
					row.setLayout(layout);
					row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

					text = new Text(row, SWT.BORDER);
					text.setToolTipText(tooltip + "; a colour name such as blue, or #RRGGBB");
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

					final Button choose = new Button(row, SWT.PUSH);
					choose.setText("...");
					choose.setToolTipText("Choose a colour");
					choose.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							final ColorDialog dialog = new ColorDialog(text.getShell());
							final RGB rgb = dialog.open();
							if (rgb != null) {
								// Writes lowercase hex, so RGB 255, 128, 0 becomes "#ff8000";
								// cancelling the colour dialog returns null and leaves the text
								// unchanged.
								text.setText(String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));
							}
						}
					});
				} else {
					text = new Text(parent, SWT.BORDER);
					text.setToolTipText(tooltip + (type == null ? "" : "; type: " + type));
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
			}
			// Every editor starts at ProB's current value, which okPressed later compares against.
			setValue(info.getCurrentValue());
		}

		void setValue(final String value) {
			if (check != null) {
				// Any value other than exactly "true" leaves the box unchecked.
				check.setSelection("true".equals(value));
			} else if (combo != null) {
				final int i = combo.indexOf(value);
				if (i >= 0) {
					combo.select(i);
				} else {
					// A read-only combo shows only its items, so the value becomes one.
					combo.add(value);
					// The added item is the last one. With items a and b, a value of c is appended
					// at index 2 and selected.
					combo.select(combo.getItemCount() - 1);
				}
			} else {
				text.setText(value);
			}
		}

		String getValue() {
			if (check != null) {
				return check.getSelection() ? "true" : "false";
			} else if (combo != null) {
				return combo.getText();
			} else {
				return text.getText();
			}
		}

		void focus() {
			final Control control = check != null ? check : combo != null ? combo : text;
			control.setFocus();
		}

		/**
		 * Checks a value of an integer type against the type's range.
		 *
		 * @return an error message or {@code null} if the value seems fine
		 */
		String check(final String value) {
			final String type = info.getType();
			// Checkboxes always pass, even when their type would otherwise be checked.
			if (type == null || check != null) {
				// Checkboxes and untyped preferences need no check.
				return null;
			}
			long min = Long.MIN_VALUE;
			long max = Long.MAX_VALUE;
			final Matcher range = RANGE.matcher(type);
			// For example, range(1,10) gives min 1 and max 10; the pattern allows no spaces, so a
			// type written with spaces falls through to the unchecked branch.
			if (range.matches()) {
				min = Long.parseLong(range.group(1));
				max = Long.parseLong(range.group(2));
			} else if ("nat".equals(type)) {
				min = 0;
			} else if ("nat1".equals(type)) {
				min = 1;
			} else if ("int".equals(type)) {
				// Can be any long.
			} else {
				// Other types are left for ProB to check.
				return null;
			}
			try {
				// Text that is not a number and a number outside the bounds both fall through to
				// the error message below.
				final long v = Long.parseLong(value);
				if (v >= min && v <= max) {
					return null;
				}
			} catch (final NumberFormatException e) {
				// Handled below.
			}
			// The wording depends on which bounds are set. For nat and the value "abc", this gives
			// "<description>: an integer of at least 0 is expected." For range(1,10) and 11, it
			// names the span from 1 to 10.
			final String expected =
					min == Long.MIN_VALUE ? "an integer is expected"
							: max == Long.MAX_VALUE ? "an integer of at least " + min + " is expected"
									: "an integer from " + min + " to " + max + " is expected";
			return info.getDescription() + ": " + expected + ".";
		}
	}
}
