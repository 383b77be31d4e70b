/*
 * Builds the report dialog shown after a trace replay that was not perfect. The message dialog's
 * icon tells whether steps were left out. Below the summary it adds a table with one row per
 * replay step and a read-only box with the replay messages. Each extra part is created only when
 * its list is non-empty, and its height hint is capped so a long report scrolls instead of growing
 * the dialog.
 */
package de.brarotro.ui.historyview;

import de.brarotro.core.command.ReplayJsonTraceCommand;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A scrollable report for a trace replay: how every step of the trace file was
 * replayed, and which steps ProB had to execute under a relaxed match.
 */
final class ReplayResultDialog extends MessageDialog {

	/**
	 * Column headers in the order each row fills its cells; the entry at each index pairs with the
	 * width at the same index in WIDTHS.
	 */
	private static final String[] COLUMNS = { "Step", "Trace File", "Replayed",
			"Match", "Mismatches", "Errors" };

	/**
	 * Initial pixel widths, one per entry of COLUMNS; createTable walks both arrays by the length
	 * of COLUMNS, so they must keep the same length.
	 */
	private static final int[] WIDTHS = { 45, 230, 200, 130, 110, 260 };

	/**
	 * Replay steps shown as table rows; an empty list means no table and no legend are created.
	 */
	private final List<ReplayJsonTraceCommand.Step> table;

	/**
	 * Replay messages, joined one per line into the text box; an empty list leaves the box and its
	 * label out.
	 */
	private final List<String> messages;

	ReplayResultDialog(final Shell parent, final String title,
			final String summary, final boolean error,
			final List<ReplayJsonTraceCommand.Step> table,
			final List<String> messages) {
		// The dialog has no image of its own: the ERROR or WARNING kind picks the icon, and the
		// single OK button at index 0 is the default.
		super(parent, title, null, summary, error ? MessageDialog.ERROR
				: MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL },
				0);
		this.table = table;
		this.messages = messages;
		// Maximize and resize are added to the inherited style so the user can enlarge the dialog
		// to read a wide table.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
	}

	/**
	 * Answering true lets JFace treat the dialog as resizable, matching the RESIZE style set in
	 * the constructor.
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createCustomArea(final Composite parent) {
		final Composite area = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		area.setLayout(layout);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With both lists empty the area stays an empty composite, and the dialog shows only the
		// summary.
		if (!table.isEmpty()) {
			createTable(area);
		}
		if (!messages.isEmpty()) {
			createMessages(area);
		}
		return area;
	}

	private void createTable(final Composite parent) {
		final Table t = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL);
		t.setHeaderVisible(true);
		t.setLinesVisible(true);
		for (int i = 0; i < COLUMNS.length; i++) {
			// The step-number column is right-aligned so the numbers line up; all other columns
			// are left-aligned.
			final TableColumn column = new TableColumn(t,
					i == 0 ? SWT.RIGHT : SWT.LEFT);
			column.setText(COLUMNS[i]);
			column.setWidth(WIDTHS[i]);
		}
		final Color red = t.getDisplay().getSystemColor(SWT.COLOR_RED);
		// Dark yellow serves as the orange for steps that succeeded without a precise match.
		final Color orange = t.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW);
		for (final ReplayJsonTraceCommand.Step step : table) {
			final TableItem item = new TableItem(t, SWT.NONE);
			item.setText(new String[] { Integer.toString(step.getNumber()),
					step.getTraceFile(), step.getReplayed(),
					matchText(step.getMatch()),
					String.join(", ", step.getMismatches()),
					String.join("; ", step.getErrors()) });
			// Failure wins over imprecision, so a failed step is red even when it is also not
			// precise; precise steps keep the default color.
			if (step.isFailed()) {
				item.setForeground(red);
			} else if (!step.isPrecise()) {
				item.setForeground(orange);
			}
		}
		// The height hint shows at most 12 rows before scrolling. With 18-pixel rows and a
		// 20-pixel header, 30 steps give 12*18+20+8 = 244 pixels and 3 steps give 3*18+20+8 = 82.
		GridDataFactory.fillDefaults().grab(true, true)
				.hint(SWT.DEFAULT,
						Math.min(table.size(), 12) * t.getItemHeight()
								+ t.getHeaderHeight() + 8)
				.applyTo(t);
		final Label legend = new Label(parent, SWT.WRAP);
		legend.setText("Match: \"precise\" means parameters, results and target"
				+ " state as in the trace file; \"ignoring target state\" and"
				+ " \"operation name only\" mean that ProB had to relax these"
				+ " requirements; \"failed\" steps were skipped. Mismatches lists"
				+ " the parameters, results and variables whose values differ"
				+ " from the trace file.");
		// The 600-pixel width hint makes the wrapping label break into lines rather than widening
		// the dialog to the full length of the text.
		GridDataFactory.fillDefaults().grab(true, false).hint(600, SWT.DEFAULT)
				.applyTo(legend);
	}

	private void createMessages(final Composite parent) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText("ProB reported:");
		final Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY
				| SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text.setText(String.join("\n", messages));
		// The box grabs extra height only when there is no table. Its height is one line more than
		// the message count, capped at 8 lines: 2 messages give 3 lines, and 20 give 8.
		GridDataFactory
				.fillDefaults().grab(true, table.isEmpty()).hint(600, Math
						.min(messages.size() + 1, 8) * text.getLineHeight())
				.applyTo(text);
	}

	/**
	 * The human-readable text for one of the match qualities of
	 * {@link ReplayJsonTraceCommand.Step#getMatch()}.
	 */
	static String matchText(final String match) {
		// Match codes not listed come back unchanged; a null argument makes the string switch
		// throw NullPointerException.
		switch (match) {
		case "precise":
			return "precise";
		case "precise_with_errs":
			return "precise, with errors";
		case "params_and_results":
			return "ignoring target state";
		case "keep_name":
			return "operation name only";
		case "failed":
			return "failed";
		// A dash marks a step that was not replayed at all.
		case "-":
			return "not replayed";
		default:
			return match;
		}
	}

}
