/*
 * Builds a plain-text report about one trace file and shows it in a read-only dialog. execute
 * passes the selected node to details. details writes file facts and the stored replay status
 * first, then parses the file as JSON and adds the description, metadata and a numbered list of
 * steps, using small helpers to format steps, bindings and numbers. Every labelled line passes
 * through line(), which drops null and empty values, so missing keys leave no line. DetailsDialog
 * only displays the finished string.
 */
package de.brarotro.ui.explorer;

import de.brarotro.ui.settings.Json;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Shows the metadata, replay status and steps stored inside the selected trace
 * file of the Model Explorer in a read-only dialog. The file is parsed with
 * {@link Json}; for files it cannot read, the dialog shows why.
 */
public class ShowTraceDetailsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TraceNode trace = ReplayExplorerTraceHandler.selectedTrace(event);
		if (trace == null) {
			return null;
		}
		Shell shell = HandlerUtil.getActiveShell(event);
		new DetailsDialog(shell, TraceFiles.displayName(trace.getFile()), details(trace)).open();
		return null;
	}

	/** The dialog content for the trace node (metadata, replay status, steps). */
	static String details(TraceNode trace) {
		IFile file = trace.getFile();
		StringBuilder text = new StringBuilder();
		line(text, "File", file.getFullPath().toString());
		File local = file.getLocation() == null ? null : file.getLocation().toFile();
		if (local != null) {
			// The size is rounded up to whole kilobytes: 1 and 1024 bytes both give 1 KB, and 1025
			// bytes give 2 KB.
			line(text, "Size", (local.length() + 1023) / 1024 + " KB, modified " + format(new Date(local.lastModified())));
		}
		// The replay status is written before parsing, so it still appears when the file cannot be
		// read.
		line(text, "Replay status", replayStatus(trace));
		Map<?, ?> json;
		try {
			Object parsed = Json.parse(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
			// A top-level array or plain value is rejected, so the lookups below can treat json as
			// a map.
			if (!(parsed instanceof Map)) {
				throw new IllegalArgumentException("not a JSON object");
			}
			json = (Map<?, ?>) parsed;
		} catch (IOException | RuntimeException e) {
			// unreadable or broken file: keep the lines so far and tell why
			text.append("\nThe trace file could not be read: ").append(e.getMessage());
			return text.toString();
		}
		// A key whose value has the wrong JSON type counts as absent instead of breaking the
		// report.
		Map<?, ?> metadata = json.get("metadata") instanceof Map ? (Map<?, ?>) json.get("metadata") : null;
		List<?> steps = json.get("transitionList") instanceof List ? (List<?>) json.get("transitionList") : null;
		// A missing transitionList prints "none", while an empty one prints "0".
		line(text, "Steps", steps == null ? "none" : String.valueOf(steps.size()));
		line(text, "Description", json.get("description"));
		if (metadata != null) {
			line(text, "Model", metadata.get("modelName"));
			line(text, "Model file", metadata.get("modelFile"));
			line(text, "Created", metadata.get("savedAt"));
			line(text, "Creator", metadata.get("creator"));
			// join keeps whichever part is present. Version 1.12 with revision abc gives "1.12
			// (abc)", and a missing version gives just "abc".
			line(text, "ProB version", join(metadata.get("proBCliVersion"), metadata.get("proBCliRevision")));
			// formatVersion goes through number so that a parsed 1.0 reads "version 1".
			line(text, "Format", join(metadata.get("fileType"), "version " + number(metadata.get("formatVersion"))));
		}
		if (steps != null && !steps.isEmpty()) {
			text.append("\nSteps:\n");
			int n = 1;
			for (Object step : steps) {
				// Steps are numbered from 1 in a four-wide right-aligned column, so step 3 starts
				// with "   3. ".
				text.append(String.format("%4d. ", n++)).append(step(step)).append('\n');
			}
		}
		return text.toString();
	}

	/** One step as "name(param=..., ...) --> result=...". */
	private static String step(Object step) {
		// A step that is not a JSON object is shown as its plain text.
		if (!(step instanceof Map)) {
			return String.valueOf(step);
		}
		Map<?, ?> map = (Map<?, ?>) step;
		StringBuilder text = new StringBuilder(String.valueOf(map.get("name")));
		// Parentheses are added only when the step has parameters, so a step without them shows
		// just its name.
		String params = bindings(map.get("params"));
		if (!params.isEmpty()) {
			text.append('(').append(params).append(')');
		}
		String results = bindings(map.get("results"));
		if (!results.isEmpty()) {
			text.append(" --> ").append(results);
		}
		return text.toString();
	}

	/**
	 * Entries are joined as key=value in the map's own iteration order. Anything other than a map
	 * yields "", which step() treats as no bindings.
	 */
	private static String bindings(Object object) {
		if (!(object instanceof Map)) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}

	private static String replayStatus(TraceNode trace) {
		String detail = TraceStatus.getDetail(trace.getFile());
		// The detail text is read before the switch, but only the three replayed cases show it.
		switch (TraceStatus.get(trace.getFile(), trace.getParent().getRoot())) {
		case PERFECT:
			return "replayed perfectly (" + detail + ")";
		case IMPERFECT:
			return "replayed imperfectly (" + detail + ")";
		case FAILED:
			return "replay failed (" + detail + ")";
		default:
			return "not replayed for the current model and trace";
		}
	}

	/** Appends one {@code label: value} line, skipping empty values. */
	private static void line(StringBuilder text, String label, Object value) {
		if (value == null || String.valueOf(value).isEmpty()) {
			return;
		}
		// Labels are padded to 14 characters so values line up in the monospace text, and %n ends
		// each line with the platform line separator.
		text.append(String.format("%-14s %s%n", label + ":", value));
	}

	private static String join(Object first, Object second) {
		if (first == null) {
			return second == null ? null : String.valueOf(second);
		}
		return second == null ? String.valueOf(first) : first + " (" + second + ")";
	}

	/** Prints integral doubles without the trailing ".0". */
	private static String number(Object value) {
		// A Double equal to its rounded value, such as 2.0, prints as 2. Values like 2.5, and
		// anything that is not a Double, print unchanged.
		if (value instanceof Double && ((Double) value).doubleValue() == Math.rint(((Double) value).doubleValue())) {
			return String.valueOf(((Double) value).longValue());
		}
		return String.valueOf(value);
	}

	private static String format(Date date) {
		// Uses the default locale, with a medium date and a short time.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/** A resizable dialog with a read-only monospace text area and a single Close button. */
	private static final class DetailsDialog extends Dialog {

		private final String title;
		private final String details;

		DetailsDialog(Shell shell, String title, String details) {
			super(shell);
			this.title = title;
			this.details = details;
			// RESIZE is added to the default shell style so the user can enlarge the text area.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Trace Details: " + title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			text.setFont(JFaceResources.getTextFont());
			text.setText(details);
			// The text fills the dialog and grows with it; the hints set an initial size of about
			// 100 by 25 characters.
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = convertWidthInCharsToPixels(100);
			data.heightHint = convertHeightInCharsToPixels(25);
			text.setLayoutData(data);
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Only one button is created. It is labelled Close but carries OK_ID, so it closes the
			// dialog the normal way.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
		}
	}
}
