/*
 * Modal dialog that lists the given entries as theory rows with check boxes, and the operators of
 * the selected row in a second table. The overwrite flag feeds choosable, which decides the veto
 * in the check listener, the grey row colour and, together with action, the Action column.
 * Toggling the flag unchecks rows that can no longer be chosen and refreshes the table.
 * updateButtons runs after every such change, so OK is enabled only while a row is checked and
 * Open File only for a selected existing file. After OK, the caller reads getChosen and
 * isOverwrite; Open File and double-click instead close the dialog as cancelled and open the file.
 */
package de.brarotro.ui.theorymapping;

import de.brarotro.core.command.GetTheoryMappingTargetsCommand;
import de.brarotro.eventb.translator.TheoryMappingFiles.AxiomaticOperator;
import de.brarotro.eventb.translator.TheoryMappingTemplate;
import de.brarotro.ui.theorymapping.CreateTheoryMappingFiles.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Theories on top, operators of the selected theory below. A theory can be
 * checked when its file needs work, or, with "Overwrite existing files",
 * when its file exists.
 */
final class TheoryMappingDialog extends TitleAreaDialog {

	/**
	 * Offset from CLIENT_ID so that it cannot clash with the standard OK and Cancel ids.
	 */
	private static final int OPEN_ID = IDialogConstants.CLIENT_ID + 1;

	private final IProject project;
	private final List<Entry> entries;
	private final TheoryMappingTemplate template;
	/**
	 * Filled only in okPressed, so it stays empty after Cancel or Open File.
	 */
	private final List<Entry> chosen = new ArrayList<>();
	/**
	 * Mirrors the overwrite check box and is read by the column labels and by choosable.
	 */
	private boolean overwrite;

	private CheckboxTableViewer theories;
	private TableViewer operators;
	private Label operatorsLabel;
	private Button overwriteButton;

	TheoryMappingDialog(Shell parent, IProject project, List<Entry> entries,
			TheoryMappingTemplate template) {
		super(parent);
		this.project = project;
		this.entries = entries;
		this.template = template;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	List<Entry> getChosen() {
		// Read-only view of chosen; the caller cannot change the dialog's list.
		return Collections.unmodifiableList(chosen);
	}

	boolean isOverwrite() {
		return overwrite;
	}

	private boolean choosable(Entry entry) {
		// Because && binds tighter than ||, this reads needsWork() || (overwrite && exists). So an
		// existing file that needs no work can be chosen only while overwrite is on.
		return entry.needsWork() || overwrite && entry.exists;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Create ProB Theory Mapping Files");
	}

	@Override
	protected Point getInitialSize() {
		return new Point(820, 560);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("ProB Theory Mapping Files for Project " + project.getName());
		setMessage(defaultMessage());

		SashForm sash = new SashForm(area, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite top = new Composite(sash, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
		createTheoryTable(top);

		overwriteButton = new Button(top, SWT.CHECK);
		overwriteButton.setText("Overwrite existing files: replace the chosen"
				+ " files by new ones with all operators and ProB's defaults");
		overwriteButton.setToolTipText("The previous contents stay in the file's"
				+ " local history (Compare With / Replace With > Local History)");
		// overwrite is set first, because the choosable calls below read it. updateButtons comes
		// last, because the unchecking may leave nothing checked.
		overwriteButton.addListener(SWT.Selection, event -> {
			overwrite = overwriteButton.getSelection();
			for (Entry entry : entries) {
				if (!choosable(entry)) {
					// clear the check mark and its effect on the Ok button
					theories.setChecked(entry, false);
				}
			}
			// Needed because the Action column and the row colours are computed from overwrite
			// when the labels are drawn.
			theories.refresh();
			setMessage(overwrite
					? "Checked existing files will be replaced: the lines you"
							+ " added or changed in them are lost."
					: defaultMessage(),
					overwrite ? IMessageProvider.WARNING : IMessageProvider.NONE);
			updateButtons();
		});

		Composite bottom = new Composite(sash, SWT.NONE);
		bottom.setLayout(new GridLayout(1, false));
		operatorsLabel = new Label(bottom, SWT.WRAP);
		operatorsLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false));
		createOperatorTable(bottom);
		sash.setWeights(new int[] { 45, 55 });

		// overwrite is still false here, so the rows checked at the start are exactly the entries
		// that need work.
		for (Entry entry : entries) {
			theories.setChecked(entry, entry.needsWork());
		}
		if (!entries.isEmpty()) {
			theories.setSelection(new StructuredSelection(entries.get(0)));
		}
		// The OK and Open File buttons do not exist yet at this point, so the updateButtons call
		// inside showOperators finds null buttons and skips them.
		showOperators(entries.isEmpty() ? null : entries.get(0));
		return area;
	}

	private String defaultMessage() {
		return "The theories used by " + project.getName()
				+ " with axiomatic operators or types. ProB reads T.ptm in the"
				+ " project of theory T. Choose the files to create or to extend"
				+ " with the operators they do not map yet.";
	}

	private void createTheoryTable(Composite parent) {
		theories = CheckboxTableViewer.newCheckList(parent,
				SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		theories.getTable().setHeaderVisible(true);
		theories.getTable().setLinesVisible(true);
		theories.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		theories.setContentProvider(ArrayContentProvider.getInstance());

		column(theories, "Theory", 150, element -> ((Entry) element).theory.name);
		column(theories, "Theory Project", 130,
				element -> ((Entry) element).theory.project.getName());
		column(theories, "Axiomatic Operators", 140, element -> {
			Entry entry = (Entry) element;
			int n = entry.theory.operators.size();
			// Example: 5 operators with 2 missing in an existing, readable file give "5, 3
			// mapped". A missing file or a read error gives just "5".
			return n + (!entry.exists || entry.readError != null ? ""
					: ", " + (n - entry.missing.size()) + " mapped");
		});
		column(theories, "Mapping File", 150, element -> {
			Entry entry = (Entry) element;
			return entry.file.getName() + (entry.exists ? "" : " (does not exist)");
		});
		column(theories, "Action", 220,
				element -> action((Entry) element, overwrite));

		theories.setInput(entries);
		// Vetoes a check on a row that cannot be chosen by unchecking it again. The warning names
		// a read error if there is one; otherwise it says the file already maps every operator.
		theories.addCheckStateListener(event -> {
			Entry entry = (Entry) event.getElement();
			if (event.getChecked() && !choosable(entry)) {
				theories.setChecked(entry, false);
				setMessage(entry.file.getName()
						+ (entry.readError != null ? " has errors" : " already maps all"
								+ " operators")
						+ ": choose \"Overwrite existing files\" to replace it by a"
						+ " new file.", IMessageProvider.WARNING);
			}
			updateButtons();
		});
		// Each new selection reloads the operator table and updates the Open File button.
		theories.addSelectionChangedListener(event -> showOperators(selected()));
		theories.addDoubleClickListener(event -> {
			Entry entry = selected();
			if (entry != null && entry.exists) {
				openFile(entry);
			}
		});
	}

	/**
	 * The order of tests matters: overwrite on an existing file wins even over a read error, so a
	 * broken file can still be replaced. Example: an existing file with 4 operators and 1 missing
	 * shows "Add 1 operator", and with overwrite on it shows "Overwrite, with 4 operators".
	 */
	private static String action(Entry entry, boolean overwrite) {
		if (overwrite && entry.exists) {
			return "Overwrite, with " + entry.theory.operators.size()
					+ (entry.theory.operators.size() == 1 ? " operator" : " operators");
		}
		if (entry.readError != null) {
			return "None: the file has errors";
		}
		if (!entry.exists) {
			return "Create, with " + entry.theory.operators.size()
					+ (entry.theory.operators.size() == 1 ? " operator" : " operators");
		}
		if (entry.missing.isEmpty()) {
			return "None: maps all operators";
		}
		return "Add " + entry.missing.size()
				+ (entry.missing.size() == 1 ? " operator" : " operators");
	}

	private void createOperatorTable(Composite parent) {
		operators = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
		operators.getTable().setHeaderVisible(true);
		operators.getTable().setLinesVisible(true);
		operators.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		operators.setContentProvider(ArrayContentProvider.getInstance());

		column(operators, "Operator", 140,
				element -> ((AxiomaticOperator) element).name);
		column(operators, "Arguments", 220, element -> arguments((AxiomaticOperator) element));
		// The rows are operators of the selected entry, so this column looks up that entry instead
		// of the row. It is empty for a file that does not exist and "?" when the file could not
		// be read.
		column(operators, "In the File", 100, element -> {
			Entry entry = selected();
			if (entry == null || !entry.exists) {
				return "";
			}
			if (entry.readError != null) {
				return "?";
			}
			return entry.mapped.contains(((AxiomaticOperator) element).name)
					? "mapped" : "missing";
		});
		column(operators, "ProB Default", 260,
				element -> defaultText((AxiomaticOperator) element));
	}

	/**
	 * Example: arguments x and y with the single type S give "x ∈ S, y". The same arguments on a
	 * type give "type (x ∈ S, y)", and a type without arguments gives "(axiomatic type)".
	 */
	private static String arguments(AxiomaticOperator op) {
		if (op.type && op.arguments.isEmpty()) {
			return "(axiomatic type)";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < op.arguments.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(op.arguments.get(i));
			if (i < op.argumentTypes.size()) {
				sb.append(" \u2208 ").append(op.argumentTypes.get(i));
			}
		}
		return op.type ? "type (" + sb + ")" : sb.toString();
	}

	private String defaultText(AxiomaticOperator op) {
		// Without a template, or with one that knows no targets, no default can be shown.
		if (template == null || !template.knowsTargets()) {
			return "unknown (probcli cannot tell)";
		}
		GetTheoryMappingTargetsCommand.Default defaultTarget
				= template.defaultFor(op);
		// A null default means the operator has no ProB default and the file needs a line for it.
		return defaultTarget == null
				? "none: needs a line (TODO in the file)"
				: defaultTarget.tag + " (used without a line)";
	}

	/**
	 * A null entry clears both the label and the table.
	 */
	private void showOperators(Entry entry) {
		if (entry == null) {
			operatorsLabel.setText("");
			operators.setInput(Collections.emptyList());
		} else {
			operatorsLabel.setText(entry.readError != null
					? entry.file.getFullPath() + " cannot be read: " + entry.readError
					: "Axiomatic operators and types of " + entry.theory.name
							+ (entry.exists
									? ", and whether " + entry.file.getName() + " maps them"
									: "") + ":");
			// A null colour restores the default label colour after a red error label.
			operatorsLabel.setForeground(entry.readError != null ? red() : null);
			operators.setInput(entry.theory.operators);
		}
		// The wrapped label text changes length, so the parent is laid out again to resize it.
		operatorsLabel.getParent().layout();
		updateButtons();
	}

	private Color red() {
		return getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
	}

	private Entry selected() {
		// Null when nothing is selected or the first element is not an Entry.
		Object first = ((IStructuredSelection) theories.getSelection())
				.getFirstElement();
		return first instanceof Entry ? (Entry) first : null;
	}

	/** Gives the text of a column for a row element. */
	private interface Text {
		String of(Object element);
	}

	private void column(TableViewer viewer, String title, int width, Text text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.getColumn().setResizable(true);
		// Only Entry rows are coloured: red for a read error, which is tested before the grey for
		// rows that cannot be chosen. Operator rows keep the default colour.
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.of(element);
			}

			@Override
			public Color getForeground(Object element) {
				if (element instanceof Entry) {
					Entry entry = (Entry) element;
					if (entry.readError != null) {
						return red();
					}
					if (!choosable(entry)) {
						return getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
					}
				}
				return null;
			}
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons must exist before updateButtons can set their enabled state.
		createButton(parent, OPEN_ID, "Open File", false);
		createButton(parent, IDialogConstants.OK_ID, "Create / Extend Files", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
		updateButtons();
	}

	private void updateButtons() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			// The theories null guard covers calls made before the table has been built.
			ok.setEnabled(theories != null && theories.getCheckedElements().length > 0);
		}
		Button open = getButton(OPEN_ID);
		if (open != null) {
			Entry entry = theories == null ? null : selected();
			open.setEnabled(entry != null && entry.exists);
			open.setToolTipText(entry != null && entry.exists
					? "Close this dialog and open " + entry.file.getFullPath() : null);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Open File is handled here and returns early. Every other id goes to the default
		// handling, which ends in okPressed or cancelPressed.
		if (buttonId == OPEN_ID) {
			Entry entry = selected();
			if (entry != null && entry.exists) {
				openFile(entry);
			}
			return;
		}
		super.buttonPressed(buttonId);
	}

	private void openFile(Entry entry) {
		// The dialog is marked as cancelled, so a caller that checks the return code gets no
		// chosen entries. The file is opened only after the dialog has closed.
		setReturnCode(IDialogConstants.CANCEL_ID);
		close();
		CreateTheoryMappingFiles.open(Collections.singletonList(entry.file));
	}

	@Override
	protected void okPressed() {
		// The checked rows are copied while the table still exists, because super.okPressed closes
		// the dialog and disposes it.
		chosen.clear();
		for (Object checked : theories.getCheckedElements()) {
			chosen.add((Entry) checked);
		}
		super.okPressed();
	}
}
