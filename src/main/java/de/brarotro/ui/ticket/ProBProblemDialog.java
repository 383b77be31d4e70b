package de.brarotro.ui.ticket;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog to present problems which occurred during the operation of ProB's
 * Eclipse plug-in.
 * <p>
 * The large icon reflects the most severe entry, a list on top offers every
 * single message (icon and a condensed, one-line text each), and the region
 * below shows the selected message with full details. When there is only a
 * single message, the list is hidden and the details get the whole area; when
 * further problems arrive while the dialog is open, they are merged into it.
 * </p>
 * <p>
 * The buttons close the dialog or copy all messages to the clipboard.
 * </p>
 */
public final class ProBProblemDialog extends Dialog {

	/**
	 * This id is above IDialogConstants.CLIENT_ID, so it cannot clash with the standard button
	 * ids.
	 */
	private static final int COPY_ID = 1025;

	/** Condensed list entries are capped at this number of characters. */
	private static final int MAX_LABEL = 200;

	/**
	 * The currently open dialog, if any – further problems are merged into
	 * it.
	 */
	private static ProBProblemDialog open;

	/** One presented message, with its effective severity. */
	private static final class Entry {
		final int severity;
		final String text;

		Entry(final int severity, final String text) {
			this.severity = severity;
			this.text = text;
		}

		/** The condensed, one-line form shown in the list. */
		String summary() {
			String s = text.trim();
			int newline = s.indexOf('\n');
			if (newline >= 0) {
				s = s.substring(0, newline).trim();
			}
			// For example, a first line of 250 characters shows as its first 200 characters
			// followed by "...".
			return s.length() > MAX_LABEL
					? s.substring(0, MAX_LABEL) + "..." : s;
		}
	}

	/**
	 * There is no one-to-one link between entries and headers. A status may add no entry, several
	 * reports, or an extra exception entry.
	 */
	private final List<Entry> entries = new ArrayList<>();

	/** The headline of every presented status. */
	private final List<String> headers = new ArrayList<>();

	/** The most severe severity at hand, shown by the large icon. */
	private int worst = IStatus.INFO;

	private SashForm sash;
	private Label icon;
	private Label header;
	private Table table;
	private Text details;
	private Font font;

	private ProBProblemDialog(final Shell parent) {
		super(parent);
		// Resizable and maximizable; opening does not block the caller.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		// A non-blocking open returns at once, so later problems can still be merged into this
		// dialog.
		setBlockOnOpen(false);
	}

	/**
	 * Opens the dialog for the given status, or adds the status to the dialog
	 * already open.
	 * 
	 * @param parent
	 *            the shell to attach the dialog to
	 * @param status
	 *            the problem to present
	 */
	public static void show(final Shell parent, final IStatus status) {
		// A merge rebuilds the list while keeping the current selection.
		if (open != null && open.getShell() != null
				&& !open.getShell().isDisposed()) {
			open.add(status);
			open.refresh();
			return;
		}
		ProBProblemDialog dialog = new ProBProblemDialog(parent);
		// The entries exist before open(), because createDialogArea() sizes the sash from them.
		dialog.add(status);
		open = dialog;
		dialog.open();
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("ProB Problem");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	public boolean close() {
		// Only this dialog's own registration is cleared, never that of a newer dialog.
		if (open == this) {
			open = null;
		}
		return super.close();
	}

	/**
	 * Collects the messages of a status: the status itself first, a
	 * multi-status contributes its children.
	 */
	private void add(final IStatus status) {
		addStatus(status);
		// Only one level is collected: the children are added with addStatus(), so grandchildren
		// are skipped.
		if (status.isMultiStatus()) {
			for (IStatus child : status.getChildren()) {
				addStatus(child);
			}
		}
	}

	private void addStatus(final IStatus status) {
		// The IStatus severities grow with seriousness (OK 0, INFO 1, WARNING 2, ERROR 4), so a
		// numeric maximum finds the worst.
		int severity = status.getSeverity();
		// The large icon reflects the most severe entry at hand
		if (severity > worst) {
			worst = severity;
		}
		// A null message counts as empty. CRLF is normalized before splitting.
		String msg = status.getMessage() == null ? ""
				: status.getMessage().replace("\r\n", "\n");
		String[] lines = msg.split("\n", -1);
		List<String> body;
		if (lines.length > 1 && lines[0].trim().endsWith(":")) {
			// A first line ending with ':' is the headline of the lines below
			headers.add(lines[0].trim());
			// For example, "Errors:\nA\n  a2\nB" gives the header "Errors:" and the entries "A\n
			// a2" and "B".
			body = split(lines, 1);
		} else {
			// Every severity other than ERROR, including INFO, gets the "Warning" headline.
			headers.add(severity == IStatus.ERROR ? "An error occurred"
					: "Warning");
			body = new ArrayList<>();
			// An empty message adds a header but no entry.
			if (!msg.trim().isEmpty()) {
				body.add(msg.trim());
			}
		}
		for (String part : body) {
			entries.add(new Entry(severityOf(part, severity), part));
		}
		// The exception is attached as its own entry, with its stack trace
		Throwable error = status.getException();
		// The entry reads "Exception: " plus toString(), a blank line, and then the stack trace.
		if (error != null) {
			StringWriter buffer = new StringWriter();
			error.printStackTrace(new PrintWriter(buffer));
			entries.add(new Entry(severity, "Exception: " + error + "\n\n"
					+ buffer));
		}
	}

	/**
	 * Splits log bodies into separately presentable reports: a new report
	 * starts at every non-indented line, continuation lines (indented, the
	 * "###" markers, empty lines) are attached to their report.
	 */
	private static List<String> split(final String[] lines, final int from) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = null;
		for (int i = from; i < lines.length; i++) {
			String line = lines[i];
			// The first line always starts a report, even when it is indented, because no report
			// is open yet.
			boolean continuation = line.isEmpty()
					|| Character.isWhitespace(line.charAt(0))
					|| line.startsWith("###");
			if (current != null && continuation) {
				current.append('\n').append(line);
			} else {
				// Reports that are only whitespace are dropped.
				if (current != null && !current.toString().trim().isEmpty()) {
					parts.add(current.toString().trim());
				}
				current = new StringBuilder(line);
			}
		}
		if (current != null && !current.toString().trim().isEmpty()) {
			parts.add(current.toString().trim());
		}
		return parts;
	}

	/**
	 * Reports of an error status that start with "warning" (in any case) are
	 * presented as warnings.
	 */
	private static int severityOf(final String report, final int severity) {
		if (severity == IStatus.ERROR
				&& report.regionMatches(true, 0, "warning", 0, 7)) {
			return IStatus.WARNING;
		}
		return severity;
	}

	private String headerText() {
		String text = headers.size() == 1 ? headers.get(0)
				: "Several problems were reported:";
		// For example, the header "Errors:" with 3 entries reads "Errors (3 messages):".
		if (entries.size() <= 1) {
			return text;
		}
		String count = " (" + entries.size() + " messages)";
		return text.endsWith(":")
				? text.substring(0, text.length() - 1) + count + ":" : text
						+ count;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 2;

		icon = new Label(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING)
				.applyTo(icon);

		header = new Label(composite, SWT.WRAP);
		GridDataFactory.fillDefaults().grab(true, false).hint(500, SWT.DEFAULT)
				.applyTo(header);

		sash = new SashForm(composite, SWT.VERTICAL | SWT.SMOOTH);
		// The compact height of 120 is decided once, at creation. When more entries arrive later,
		// grow() makes room instead.
		GridDataFactory
				.fillDefaults().grab(true, true).span(2, 1).hint(650, entries
						.size() == 1 && isShort(entries.get(0)) ? 120 : 380)
				.applyTo(sash);

		table = new Table(sash, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.FULL_SELECTION);
		// The column width is adjusted again on every resize of the table.
		TableColumn column = new TableColumn(table, SWT.NONE);
		// The single column fills at least the visible width of the table
		table.addListener(SWT.Resize, ev -> fitColumn(column));
		table.addListener(SWT.Selection, ev -> showSelected());

		details = new Text(sash, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP
				| SWT.V_SCROLL | SWT.BORDER);
		int size = JFaceResources.getDefaultFont().getFontData()[0]
				.getHeight();
		// The font belongs to this dialog and is disposed together with the details widget.
		font = textFont(details.getDisplay(), size);
		details.setFont(font);
		details.addListener(SWT.Dispose, ev -> font.dispose());
		// The list gets 2/5 of the height and the details get 3/5.
		sash.setWeights(new int[] { 2, 3 });

		refresh();
		return composite;
	}

	/**
	 * The workbench text font at the given height; a generic monospaced font
	 * when that font cannot be created.
	 */
	private static Font textFont(final Display display, final int size) {
		try {
			return JFaceResources.getTextFontDescriptor().setHeight(size)
					.createFont(display);
		} catch (RuntimeException e) {
			return FontDescriptor.createFrom("Monospace", size, SWT.NORMAL)
					.createFont(display);
		}
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, COPY_ID, "Copy All", false);
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		if (buttonId == COPY_ID) {
			copyAll();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Presents the current entries, keeping the selected one where possible.
	 */
	private void refresh() {
		if (table == null || table.isDisposed()) {
			return;
		}
		icon.setImage(largeImage(worst));
		header.setText(headerText());
		// With no selection, getSelectionIndex() is -1, which maps to the first row.
		int selection = Math.max(0, table.getSelectionIndex());
		table.removeAll();
		for (Entry entry : entries) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(entry.summary());
			item.setImage(image(entry.severity));
		}
		fitColumn(table.getColumn(0));
		// A single entry hides the list and shows only its details
		boolean single = entries.size() == 1;
		// The sash changes only when the single/multiple state flips, so the dialog grows only
		// when the list reappears.
		if (single != (sash.getMaximizedControl() == details)) {
			sash.setMaximizedControl(single ? details : null);
			if (!single) {
				// Make room for the list that appears
				grow();
			}
		}
		if (!entries.isEmpty()) {
			// The old selection is clamped to the new number of rows.
			table.setSelection(Math.min(selection, entries.size() - 1));
			showSelected();
		}
		header.getParent().layout(true, true);
	}

	/**
	 * Whether an entry is small enough for the compact initial dialog height.
	 */
	private static boolean isShort(final Entry entry) {
		// Without -1, split() drops trailing empty lines, so they do not count toward the 5.
		return entry.text.length() < 400 && entry.text.split("\n").length <= 5;
	}

	/** Grows the dialog for a returning list, within the monitor's bounds. */
	private void grow() {
		Shell shell = getShell();
		if (shell == null || !shell.isVisible()) {
			return; // Initial open: the shell does not know its real size yet
		}
		Point size = shell.getSize();
		Rectangle screen = shell.getMonitor().getClientArea();
		// The dialog never shrinks. For example, a height of 400 on a 1000-pixel screen becomes
		// min(max(400, 560), 800) = 560.
		int height = Math.min(Math.max(size.y, 560), screen.height * 8 / 10);
		if (height > size.y) {
			shell.setSize(size.x, height);
		}
	}

	private void showSelected() {
		int index = table.getSelectionIndex();
		details.setText(
				index < 0 || index >= entries.size() ? ""
						: entries.get(index).text);
	}

	private void fitColumn(final TableColumn column) {
		if (column.isDisposed()) {
			return;
		}
		column.pack();
		// Fill at least the visible width of the table
		int viewport = table.getClientArea().width;
		// pack() may leave the column narrower than the table, which would leave the row selection
		// only part-way across.
		if (column.getWidth() < viewport) {
			column.setWidth(viewport);
		}
	}

	private void copyAll() {
		StringBuilder report = new StringBuilder(headerText());
		for (Entry entry : entries) {
			report.append("\n\n").append(entry.text);
		}
		// The clipboard holds platform resources, so it is disposed even when setContents throws.
		Clipboard clipboard = new Clipboard(getShell().getDisplay());
		try {
			clipboard.setContents(
					new Object[] { report.toString() },
					new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}

	/** The large headline icon for a severity. */
	private Image largeImage(final int severity) {
		// The shell may not exist yet, in which case the default display supplies the image.
		Display display = getShell() != null ? getShell().getDisplay()
				: Display.getDefault();
		return display.getSystemImage(
				severity == IStatus.ERROR ? SWT.ICON_ERROR
						: severity == IStatus.WARNING ? SWT.ICON_WARNING
								: SWT.ICON_INFORMATION);
	}

	/**
	 * Maps a severity to a list icon. The workbench shared images must not be
	 * disposed by callers. {@code null} without a running workbench leaves the
	 * list rows without an icon.
	 */
	private static Image image(final int severity) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		return PlatformUI.getWorkbench().getSharedImages()
				.getImage(severity == IStatus.ERROR ? ISharedImages.IMG_OBJS_ERROR_TSK
						: severity == IStatus.WARNING
								? ISharedImages.IMG_OBJS_WARN_TSK
								: ISharedImages.IMG_OBJS_INFO_TSK);
	}

	/**
	 * The preferred size, capped at 90% of the monitor's width and 80% of its
	 * height.
	 */
	@Override
	protected Point getInitialSize() {
		Point preferred = super.getInitialSize();
		Rectangle screen = getShell().getMonitor().getClientArea();
		// For example, a 1920 × 1000 client area caps the size at 1728 × 800.
		return new Point(Math.min(preferred.x, screen.width * 9 / 10),
				Math.min(preferred.y, screen.height * 8 / 10));
	}
}
