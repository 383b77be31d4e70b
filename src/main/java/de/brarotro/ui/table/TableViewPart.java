package de.brarotro.ui.table;

import de.brarotro.core.Animator;
import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.PrologException;
import de.brarotro.core.command.CallTableCommand;
import de.brarotro.core.command.CommandFormulas;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.prolog.term.PrologTerm;
import de.brarotro.ui.CommandMenus;
import de.brarotro.ui.CommandPreferencesDialog;
import de.brarotro.ui.DetachedViews;
import de.brarotro.ui.ProbUiPlugin;
import de.brarotro.ui.StaticListenerRegistry;
import de.brarotro.ui.TableSource;
import de.brarotro.ui.console.ConsoleViewPart;
import de.brarotro.ui.graph.GraphViewPart;
import de.brarotro.ui.settings.ModelSettings;
import de.brarotro.ui.settings.SavedFormulasMenu;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eventb.core.IEventBRoot;

/**
 * Displays the tables of ProB in the current state.
 *
 * The picker lists the {@code Table} category of {@code get_commands}.
 * The tables that need a formula (their name ends in {@code ...}) take it
 * from the expression field above the table; {@code expr_as_table} shows an
 * arbitrary expression.
 */
public class TableViewPart extends ViewPart implements ILifecycleListener, IAnimationListener {
	public static final String VIEW_ID = "de.brarotro.ui.TableView";

	/** The command whose formula comes from the expression field. */
	private static final String EXPRESSION_TABLE = "expr_as_table";

	public static final String UNSAT_CORE_TABLE = "unsat_core_properties";

	/** The labels of the picker groups. */
	private static final Map<String, String> GROUP_LABELS = new LinkedHashMap<>();

	static {
		GROUP_LABELS.put("machine_info", "Machine");
		GROUP_LABELS.put("coverage_info", "Coverage");
		GROUP_LABELS.put("formula_visualisation", "Formulas");
		GROUP_LABELS.put("wd_info", "Well-Definedness");
		GROUP_LABELS.put("trace_visualisation", "Trace");
		GROUP_LABELS.put("visb_info", "VisB");
		GROUP_LABELS.put("debug_info", "Debug");
	}

	/** Groups that are not offered in the picker. */
	private static final Set<String> HIDDEN_GROUPS = new HashSet<>(Arrays.asList("visb_info"));

	/** Commands that are not offered in the picker. */
	private static final Set<String> HIDDEN_COMMANDS = new HashSet<>(Arrays.asList("mcdc_coverage", "mcdc_inv_coverage",
			"prob_external_fun_profile_info", "prob_cache_info", "disprover_statistics"));

	private static final String COMPLETION_HINT = "Tab or Ctrl+Space in the expression field completes identifiers.";

	private Text expressionField;
	private Label status;
	private Table table;

	/** The job that computes the table, or {@code null}. */
	private Job runningJob;
	private Action stop;

	/** The action that saves the shown table, see {@link #saveTable()}. */
	private Action save;

	/**
	 * The title under which the shown table can be {@link #saveTable() saved},
	 * or {@code null} when it cannot be saved.
	 */
	private String savableTitle;
	private Clipboard clipboard;
	private CommandMenus menus;

	/** The command whose table is shown, or {@code null}. */
	private GetCommandsCommand.CommandInfo shown;

	/** The custom table that is shown, or {@code null}. */
	private CustomTables.CustomTable shownCustom;

	/** The listener registered on the {@link #shownCustom custom} table's source. */
	private Runnable customListener;

	/** The shown table, see {@link #setTable(List)}; the first row holds the column names. */
	private List<String> headers = Collections.emptyList();
	private List<List<String>> rows = Collections.emptyList();

	/** The column the rows are sorted by, or {@code -1} for the order ProB returned. */
	private int sortColumn = -1;
	private boolean sortAscending = true;

	@Override
	public void createPartControl(final Composite parent) {
		DetachedViews.viewCreated(this);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		parent.setLayout(layout);

		createExpressionField(parent);

		status = new Label(parent, SWT.WRAP);
		GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false);
		statusData.horizontalIndent = 5;
		status.setLayoutData(statusData);

		table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addListener(SWT.SetData, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				TableItem item = (TableItem) event.item;
				int index = table.indexOf(item);
				// Items are filled lazily from rows by index. The bounds check guards against
				// requests for rows that a newer table no longer has.
				if (index >= 0 && index < rows.size()) {
					item.setText(rows.get(index).toArray(new String[0]));
				}
			}
		});

		clipboard = new Clipboard(parent.getDisplay());
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// MOD1 is the platform's primary modifier key.
				if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'c' || e.keyCode == 'C')) {
					copySelection();
				} else if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'a' || e.keyCode == 'A')) {
					table.selectAll();
				}
			}
		});

		createActions();

		// The casts pick the registerListener overload for each listener interface.
		StaticListenerRegistry.registerListener((ILifecycleListener) this);
		StaticListenerRegistry.registerListener((IAnimationListener) this);
		loadCommands(null);
	}

	private void createExpressionField(final Composite parent) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 2;
		row.setLayout(layout);

		Label label = new Label(row, SWT.NONE);
		label.setText("Expression:");

		expressionField = new Text(row, SWT.BORDER | SWT.SINGLE);
		expressionField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		expressionField.setMessage("for the tables ending in \"...\", e.g. Expression Table...");
		expressionField.setToolTipText(
				"The expression for the tables that need one (their names end in \"...\").\nEnter: compute the table again, Tab or Ctrl+Space: complete identifiers");
		expressionField.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				// Enter recomputes only a table that takes an expression. Otherwise it only shows
				// a hint.
				if (shown != null && shown.getFormulaArguments() > 0) {
					showTable(shown);
				} else {
					setStatus("Choose a table that needs an expression (its name ends in \"...\"). " + COMPLETION_HINT,
							false);
				}
			}
		});
		ConsoleViewPart.installMathSymbols(expressionField);
		ConsoleViewPart.installCompletion(expressionField);

		// The saved expressions of the table commands.
		new SavedFormulasMenu(row, ModelSettings.Kind.TABLE, expressionField, new SavedFormulasMenu.Host() {
			@Override
			public String currentCommand() {
				// Saved expressions are filed under the shown command when it takes an expression,
				// else under expr_as_table.
				return shown != null && shown.getFormulaArguments() > 0 ? shown.getCommand() : EXPRESSION_TABLE;
			}

			@Override
			public String commandName(final String command) {
				GetCommandsCommand.CommandInfo info = menus == null ? null : menus.find(command);
				return info == null ? command : info.getName();
			}

			@Override
			public void show(final String formula, final String command) {
				expressionField.setText(formula);
				// The command that saved the formula decides how it is shown.
				showTable(command == null ? EXPRESSION_TABLE : command);
			}

			@Override
			public void status(final String message) {
				setStatus(message, false);
			}
		});
	}

	private void createActions() {
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		menus = new CommandMenus(getViewSite(), "de.brarotro.ui.table", "tables", GROUP_LABELS, HIDDEN_GROUPS,
				HIDDEN_COMMANDS, new CommandMenus.Handler() {
					@Override
					public void run(final GetCommandsCommand.CommandInfo command) {
						showTable(command);
					}
				});
		menus.addTo(toolBar);
		toolBar.add(new Separator());
		if (CustomTables.addTo(toolBar, this::showCustomTable)) {
			toolBar.add(new Separator());
		}

		Action refresh = new Action("Refresh") {
			@Override
			public void run() {
				refresh();
			}
		};
		refresh.setToolTipText("Compute the table again (e.g. after animating or model checking)");
		toolBar.add(refresh);

		Action preferences = new Action("Preferences...") {
			@Override
			public void run() {
				if (shown == null) {
					MessageDialog.openInformation(getSite().getShell(), "Preferences",
							shownCustom != null ? shownCustom.getName() + " has no ProB preferences." : "Choose a table first.");
					return;
				}
				CommandPreferencesDialog.open(getSite().getShell(),
						shown.getName().replaceFirst("\\.\\.\\.$", "").replace("\u2026", ""), shown.getPreferences(),
						new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
			}
		};
		preferences.setToolTipText("Edit the ProB preferences of the current table; OK computes it again");
		preferences.setImageDescriptor(
				ProbUiPlugin.getDefault().getImageRegistry().getDescriptor("IMG_PREFERENCES"));
		toolBar.add(preferences);

		stop = new Action("Stop") {
			@Override
			public void run() {
				if (runningJob == null) {
					return;
				}
				runningJob.cancel();
				// runningJob is cleared at once, so any result the cancelled job still delivers is
				// ignored at 654.
				setRunningJob(null);
				setStatus("Stopped. Choose a table or press Refresh to compute it again.", false);
			}
		};
		stop.setToolTipText("Stop computing the table: interrupts ProB");
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		stop.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_STOP));
		stop.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_STOP_DISABLED));
		stop.setEnabled(false);
		toolBar.add(stop);

		toolBar.add(new Separator());

		save = new Action("Save Table As...") {
			@Override
			public void run() {
				saveTable();
			}
		};
		save.setToolTipText("Save the table as comma-separated values (.csv) or as text with aligned columns (.txt)");
		save.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		save.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT_DISABLED));
		save.setEnabled(false);
		toolBar.add(save);
	}

	/**
	 * Records the title under which the shown table can be {@link #saveTable()
	 * saved}, or {@code null}, and enables the save action accordingly.
	 */
	private void setSavableTitle(final String title) {
		savableTitle = title;
		// setTable can run before createActions has made the save action.
		if (save != null) {
			save.setEnabled(title != null);
		}
	}

	/** Saves the shown table into a chosen CSV or text file. */
	private void saveTable() {
		if (savableTitle == null) {
			return;
		}
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setText("Save Table As");
		dialog.setFilterExtensions(new String[] { "*.csv", "*.txt" });
		dialog.setFilterNames(new String[] { "Comma-separated values (*.csv)", "Text (*.txt)" });
		// The suggested file name is derived from the table title and ends in .csv.
		dialog.setFileName(GraphViewPart.fileName(savableTitle) + ".csv");
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) {
			return;
		}

		// The extension the typed file name already has, otherwise what the chosen filter asks for.
		boolean csv;
		String lower = path.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".csv")) {
			csv = true;
		} else if (lower.endsWith(".txt")) {
			csv = false;
		} else {
			// Filter index 1 is the text filter. Any other index means CSV. For example, "report"
			// saved with the Text filter becomes "report.txt".
			csv = dialog.getFilterIndex() != 1;
			path += csv ? ".csv" : ".txt";
		}

		String text = csv ? toCsv(headers, rows) : toText(headers, rows);
		try {
			// The file is always written as UTF-8, whatever the platform charset.
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
			getViewSite().getActionBars().getStatusLineManager().setMessage("Saved the table to " + path);
		} catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "Save Table As", "Could not save the table to " + path + ": " + e.getMessage());
		}
	}

	/**
	 * Renders a table as comma-separated values, the header first.
	 * Cells that contain a comma, a quote or a line break are put into
	 * quotes, with the inner quotes doubled.
	 * The lines are separated with {@code CRLF}.
	 */
	static String toCsv(final List<String> headers, final List<List<String>> rows) {
		StringBuilder text = new StringBuilder();
		csvLine(text, headers);
		for (List<String> row : rows) {
			csvLine(text, row);
		}
		return text.toString();
	}

	private static void csvLine(final StringBuilder text, final List<String> cells) {
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				text.append(',');
			}
			String cell = cells.get(i);
			// Only cells with a comma, quote or line break get quoted. For example, a"b,c is
			// written as "a""b,c".
			if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0 && cell.indexOf('\n') < 0 && cell.indexOf('\r') < 0) {
				text.append(cell);
			} else {
				text.append('"').append(cell.replace("\"", "\"\"")).append('"');
			}
		}
		text.append("\r\n");
	}

	/**
	 * Renders a table as text with the columns aligned to their widest cell,
	 * separated by two spaces, the header first and a rule below it.
	 */
	static String toText(final List<String> headers, final List<List<String>> rows) {
		// The widths list grows to the longest row, so a row longer than the header gets its extra
		// columns measured too.
		List<Integer> widths = new ArrayList<>();
		widen(widths, headers);
		for (List<String> row : rows) {
			widen(widths, row);
		}
		StringBuilder text = new StringBuilder();
		textLine(text, headers, widths);
		List<String> rule = new ArrayList<>();
		for (int width : widths) {
			rule.add("-".repeat(width));
		}
		textLine(text, rule, widths);
		for (List<String> row : rows) {
			textLine(text, row, widths);
		}
		return text.toString();
	}

	private static void widen(final List<Integer> widths, final List<String> cells) {
		for (int i = 0; i < cells.size(); i++) {
			// Width is counted in code points, so a character outside the Basic Multilingual Plane
			// counts once, not twice.
			int width = cells.get(i).codePointCount(0, cells.get(i).length());
			if (i < widths.size()) {
				widths.set(i, Math.max(widths.get(i), width));
			} else {
				widths.add(width);
			}
		}
	}

	private static void textLine(final StringBuilder text, final List<String> cells, final List<Integer> widths) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				line.append("  ");
			}
			// Line breaks become spaces so each row stays on one line. The replacement keeps the
			// length the widths were measured with.
			String cell = cells.get(i).replace('\n', ' ');
			line.append(cell);
			// Only the columns that are followed by others are aligned, the trailing blanks are dropped.
			if (i < cells.size() - 1) {
				// For example, with widths [3, 5] and cells "a", "bc", the line is "a" + 2 padding
				// + 2 separator spaces + "bc".
				for (int n = cell.codePointCount(0, cell.length()); n < widths.get(i); n++) {
					line.append(' ');
				}
			}
		}
		// This also strips trailing blanks that came from the last cell itself.
		text.append(line.toString().replaceAll("\\s+$", "")).append('\n');
	}

	/** The id of the current state, or {@code root} when there is none. */
	private static String currentStateId(final Animator animator) {
		State state = animator.getCurrentState();
		// "root" is used as the state id when the animator has no current state.
		return state == null ? "root" : state.getId();
	}

	/**
	 * Loads the available tables of the current state off the UI thread.
	 * A {@code then} command is shown as soon as it is listed, see {@link #showExpressionTable(String)}.
	 */
	private void loadCommands(final String then) {
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			// A shown custom table keeps its own status text even when no model is loaded.
			menus.setCommands(Collections.<GetCommandsCommand.CommandInfo>emptyList());
			if (shownCustom == null) {
				setStatus("No model is being animated.", false);
			}
			return;
		}
		final String stateId = currentStateId(animator);
		Job job = new Job("ProB Table: available tables") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<GetCommandsCommand.CommandInfo> commands;
				String error = null;
				try {
					commands = GetCommandsCommand.getCommands(animator, GetCommandsCommand.Category.TABLE, stateId);
				} catch (ProBException e) {
					commands = Collections.emptyList();
					error = "ProB could not list its tables: " + e.getMessage();
				}
				final List<GetCommandsCommand.CommandInfo> loaded = commands;
				final String loadError = error;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						menus.setCommands(loaded);
						if (loadError != null) {
							if (shownCustom == null) {
								setStatus(loadError, true);
							}
						} else if (then != null) {
							// find returns null when the command is not listed; showTable then
							// reports that the table is no longer available.
							showTable(menus.find(then));
						} else if (shown == null && shownCustom == null) {
							setStatus("Choose a table in the toolbar menus. " + COMPLETION_HINT, false);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		// As a system job it does not appear in the progress UI.
		job.setSystem(true);
		job.schedule();
	}

	/** Computes the shown table again. */
	public void refresh() {
		if (shownCustom != null) {
			showCustomTable(shownCustom);
		} else {
			// The command list is loaded again before the table is shown, because a table's
			// availability can change with the state.
			loadCommands(shown == null ? null : shown.getCommand());
		}
	}

	/**
	 * Shows the value of an expression as a table: the expression goes into
	 * the expression field, the {@code expr_as_table} command computes it.
	 */
	public void showExpressionTable(final String expression) {
		expressionField.setText(expression);
		GetCommandsCommand.CommandInfo command = menus.find(EXPRESSION_TABLE);
		if (command != null) {
			showTable(command);
		} else {
			loadCommands(EXPRESSION_TABLE);
		}
	}

	/** Shows a table, given by its command name, in the current state. */
	public void showTable(final String commandName) {
		GetCommandsCommand.CommandInfo command = menus.find(commandName);
		if (command != null) {
			showTable(command);
		} else {
			loadCommands(commandName);
		}
	}

	/**
	 * Shows a table, given by its command name, of an expression; a non-empty
	 * expression goes into the expression field.
	 */
	public void showTable(final String commandName, final String expression) {
		// expression must not be null. An empty one keeps the current text of the field.
		if (!expression.isEmpty()) {
			expressionField.setText(expression);
		}
		showTable(commandName);
	}

	/** Computes the given command's table in the current state, in a job. */
	private void showTable(final GetCommandsCommand.CommandInfo command) {
		// Showing a ProB table disconnects any custom table's change listener.
		setShownCustom(null);
		if (command == null) {
			setStatus("This table is no longer available.", true);
			return;
		}
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			setStatus("No model is being animated.", false);
			return;
		}
		// shown is set even for an unavailable table, so Refresh and Preferences still act on it.
		shown = command;
		if (!command.isAvailable()) {
			cancelRunningJob();
			setTable(Collections.<List<String>>emptyList());
			setStatus(command.getName() + " is not available: " + command.getUnavailableReason(), true);
			return;
		}

		// The tables that need a formula take it from the expression field.
		List<PrologTerm> formulas = new ArrayList<>();
		String title = command.getName();
		if (command.getFormulaArguments() > 0) {
			// The expressions are per model and table, not global among the tables.
			IEventBRoot model = ModelSettings.animatedModel();
			// An empty field is filled with the last expression used with this command for the
			// animated model.
			if (expressionField.getText().trim().isEmpty() && model != null) {
				String last = ModelSettings.lastFormula(model, ModelSettings.Kind.TABLE, command.getCommand());
				if (last != null) {
					expressionField.setText(last);
				}
			}
			String text = expressionField.getText().trim();
			if (text.isEmpty()) {
				cancelRunningJob();
				setTable(Collections.<List<String>>emptyList());
				setStatus(command.getName() + " needs an expression: enter it above and press Enter. " + COMPLETION_HINT,
						false);
				expressionField.setFocus();
				return;
			}
			try {
				// The expression is parsed on the UI thread before any running job is cancelled. A
				// parse error therefore leaves the previous computation running.
				formulas.add(CommandFormulas.parseExpression(animator, text));
			} catch (ProBParseException e) {
				setStatus("The expression has an error: " + e.getMessage(), true);
				expressionField.setFocus();
				return;
			}
			// Only an expression that parses is remembered.
			if (model != null) {
				ModelSettings.setLastFormula(model, ModelSettings.Kind.TABLE, command.getCommand(), text);
			}
			// For example, "Expression Table..." with x+1 gives the title "Expression Table for
			// x+1".
			title = title.replaceFirst("\\.\\.\\.$", "") + " for " + text;
		}

		if (runningJob != null) {
			runningJob.cancel();
		}
		// The state is fixed when the job starts, so the status names the state the rows belong to
		// even if the animation moves on.
		final String stateId = currentStateId(animator);
		final String shownTitle = title;
		setStatus("Computing " + title + " ...", false);
		Job job = new Job("ProB Table: " + title) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<List<String>> result = null;
				String error = null;
				try {
					result = CallTableCommand.callTableCommand(animator, stateId, command.getCommand(), formulas);
				} catch (PrologException e) {
					// The lines of ProB's error message are shown as the table.
					error = "ProB could not compute " + shownTitle + ". ProB reported:";
					result = new ArrayList<>();
					result.add(Collections.singletonList("Error"));
					// Blank lines of the message are dropped. The remaining lines form a
					// one-column table under the header "Error".
					for (String line : e.getMessage().split("\n")) {
						if (!line.trim().isEmpty()) {
							result.add(Collections.singletonList(line));
						}
					}
				} catch (ProBException e) {
					error = "ProB could not compute " + shownTitle + ": " + e.getMessage();
				}
				// A cancelled job ends here without touching the UI.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				final List<List<String>> computed = result;
				final String computeError = error;
				final Job self = this;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						// A result is used only if its job is still the current one. A newer
						// showTable, Stop or reset replaces or clears runningJob, so a late result
						// from an older job cannot overwrite the table shown now.
						if (runningJob != self) {
							return;
						}
						setRunningJob(null);
						if (computeError != null) {
							// Only a PrologException leaves a result, holding the error lines;
							// other failures show an empty table.
							setTable(computed != null ? computed : Collections.<List<String>>emptyList());
							setStatus(computeError, true);
						} else {
							setTable(computed);
							// A table becomes savable only after it was computed without error.
							setSavableTitle(shownTitle);
							int n = rows.size();
							setStatus(shownTitle + " (state " + stateId + "): " + n + (n == 1 ? " row" : " rows"), false);
						}
					}
				});
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				// Cancelling only flags the monitor. The user interrupt is what makes ProB abandon
				// a long computation, so the call at 631 returns and the check at 645 drops its
				// result.
				Animator.getAnimator().sendUserInterruptSignal();
			}
		};
		setRunningJob(job);
		job.schedule();
	}

	/**
	 * Connects the view to the given registered table, or disconnects it, with
	 * {@code null}.
	 *
	 * The view listens to the table's source while it is connected, so
	 * that it shows the current values whenever they change.
	 */
	private void setShownCustom(final CustomTables.CustomTable custom) {
		// Connecting the same table again would add a second listener to its source, so it is
		// skipped.
		if (custom == shownCustom) {
			return;
		}
		// The listener is removed from the old source before switching, so that source no longer
		// refreshes this view.
		if (shownCustom != null && customListener != null) {
			TableSource source = shownCustom.getSource();
			if (source != null) {
				source.removeChangeListener(customListener);
			}
		}
		shownCustom = custom;
		customListener = null;
		if (custom == null) {
			return;
		}
		final TableSource source = custom.getSource();
		if (source == null) {
			return;
		}
		// Recomputes the table on the UI thread when it is still shown and no job is running.
		Runnable listener = new Runnable() {
			@Override
			public void run() {
				// The source's callback is moved onto the UI thread, where the view's fields are
				// read and changed.
				asyncExec(new Runnable() {
					@Override
					public void run() {
						// A change that arrives while a job is running, or after the view moved to
						// another table, does not start a computation.
						if (shownCustom == custom && runningJob == null) {
							computeCustomTable(custom, true);
						}
					}
				});
			}
		};
		customListener = listener;
		source.addChangeListener(listener);
	}

	/** Computes the registered table called {@code id} in the current state. */
	public void showCustomTable(final String id) {
		CustomTables.CustomTable custom = CustomTables.find(id);
		if (custom != null) {
			showCustomTable(custom);
		} else {
			setStatus("There is no table " + id + ".", true);
		}
	}

	private void showCustomTable(final CustomTables.CustomTable custom) {
		// shown is cleared so that Preferences and Refresh refer to the custom table.
		shown = null;
		setShownCustom(custom);
		computeCustomTable(custom, false);
	}

	/**
	 * Computes a registered table in a job.
	 *
	 * @param keepOrder when set, the rows stay sorted by the column they were
	 *                  sorted by, and no "Computing" message is shown
	 */
	private void computeCustomTable(final CustomTables.CustomTable custom, final boolean keepOrder) {
		final TableSource source = custom.getSource();
		if (source == null) {
			cancelRunningJob();
			setTable(Collections.<List<String>>emptyList());
			setStatus(custom.getName() + " is not available.", true);
			return;
		}
		if (runningJob != null) {
			runningJob.cancel();
		}
		if (!keepOrder) {
			setStatus("Computing " + custom.getName() + " ...", false);
		}
		Job job = new Job("ProB Table: " + custom.getName()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				TableSource.Table result = null;
				String error = null;
				try {
					result = source.compute();
				} catch (ProBException e) {
					error = custom.getName() + " failed: " + e.getMessage();
				} catch (RuntimeException e) {
					error = custom.getName() + " failed: " + e;
				}
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				final TableSource.Table computed = result;
				final String computeError = error;
				final Job self = this;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						if (runningJob != self) {
							return;
						}
						setRunningJob(null);
						if (shownCustom != custom) {
							return; // The view moved to another table meanwhile.
						}
						if (computeError != null) {
							setTable(Collections.<List<String>>emptyList());
							setStatus(computeError, true);
							return;
						}
						// The source may name a follow-up table, which the view shows from now on.
						String title = custom.getName();
						String followUpId = source.getFollowUpTable();
						if (followUpId != null) {
							CustomTables.CustomTable followUp = CustomTables.find(followUpId);
							if (followUp != null) {
								// The listener moves to the follow-up table's source, so later
								// changes refresh that table.
								setShownCustom(followUp);
								title = followUp.getName();
							}
						}
						// setTable resets sortColumn to -1, so the sort has to be read before it
						// is called.
						int column = sortColumn;
						boolean ascending = sortAscending;
						setTable(computed.getRows());
						// Only a refresh triggered by the source passes keepOrder, so a table the
						// user picked again always starts in ProB's order.
						if (keepOrder && column >= 0 && column < table.getColumnCount()) {
							// setTable has forgotten the sort; sortBy toggles, so restore the direction inverted.
							sortColumn = column;
							sortAscending = !ascending;
							sortBy(column);
						}
						setSavableTitle(title);
						int n = rows.size();
						String note = computed.getNote();
						setStatus(title + ": " + n + (n == 1 ? " row" : " rows")
								+ (note == null || note.isEmpty() ? "" : ". " + note), false);
					}
				});
				return Status.OK_STATUS;
			}
		};
		setRunningJob(job);
		job.schedule();
	}

	/** Cancels the running job, so its late result cannot replace what is shown now. */
	private void cancelRunningJob() {
		if (runningJob != null) {
			runningJob.cancel();
		}
		setRunningJob(null);
	}

	private void setRunningJob(final Job job) {
		runningJob = job;
		if (stop != null) {
			stop.setEnabled(job != null);
		}
	}

	/** Runs on the UI thread, when the view is alive. */
	private void asyncExec(final Runnable runnable) {
		// Once the display is disposed, the runnable is dropped.
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// A runnable that arrives after the view's table was disposed is skipped.
				if (table != null && !table.isDisposed()) {
					runnable.run();
				}
			}
		});
	}

	private void setStatus(final String message, final boolean error) {
		status.setText(message);
		// A null foreground restores the default colour after an error.
		status.setForeground(error ? status.getDisplay().getSystemColor(SWT.COLOR_RED) : null);
		// A wrapped status text can change the label's height, so the layout is redone.
		status.getParent().layout();
	}

	/** Puts a table, its first row holding the column names, into the table widget. */
	private void setTable(final List<List<String>> table) {
		// The new table can only be saved once the caller marks it as savable.
		setSavableTitle(null);
		headers = table.isEmpty() ? Collections.<String>emptyList() : table.get(0);
		// The rows are copied because sortBy sorts them in place. Sorting a subList would reorder
		// the caller's list as well.
		rows = table.isEmpty() ? Collections.<List<String>>emptyList()
				: new ArrayList<List<String>>(table.subList(1, table.size()));
		// The old columns are disposed below, so the earlier sort no longer applies.
		sortColumn = -1;

		this.table.setRedraw(false);
		try {
			this.table.removeAll();
			for (TableColumn column : this.table.getColumns()) {
				column.dispose();
			}
			int columnCount = headers.size();
			// A row may be longer than the header, add the columns it needs.
			for (List<String> row : rows) {
				columnCount = Math.max(columnCount, row.size());
			}
			for (int c = 0; c < columnCount; c++) {
				final TableColumn column = new TableColumn(this.table, SWT.LEFT);
				column.setText(c < headers.size() ? headers.get(c) : "");
				column.setToolTipText("Click to sort");
				final int index = c;
				column.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent e) {
						sortBy(index);
					}
				});
			}
			// Only the count is set here. The text comes later through the SetData listener.
			this.table.setItemCount(rows.size());
			packColumns();
		} finally {
			this.table.setRedraw(true);
		}
	}

	/** Sizes the columns to their header and the first rows. */
	private void packColumns() {
		TableColumn[] columns = table.getColumns();
		// Only the first 200 rows are measured, which keeps sizing cost bounded on large tables.
		int sampleRows = Math.min(rows.size(), 200);
		GC gc = new GC(table);
		try {
			gc.setFont(table.getFont());
			for (int i = 0; i < columns.length; i++) {
				// The header gets 30 pixels of padding and cells get 16. The result is capped at
				// 600 pixels.
				int width = gc.textExtent(columns[i].getText()).x + 30;
				for (int r = 0; r < sampleRows; r++) {
					List<String> row = rows.get(r);
					if (i < row.size()) {
						width = Math.max(width, gc.textExtent(row.get(i)).x + 16);
					}
				}
				// Very wide columns are capped.
				columns[i].setWidth(Math.min(width, 600));
			}
		} finally {
			gc.dispose();
		}
	}

	/** Sorts the shown rows by a column, numerically where the cells are numbers. */
	private void sortBy(final int column) {
		// Clicking the sorted column again flips the direction. A different column always starts
		// ascending.
		sortAscending = column == sortColumn ? !sortAscending : true;
		sortColumn = column;
		Comparator<List<String>> comparator = new Comparator<List<String>>() {
			@Override
			public int compare(final List<String> a, final List<String> b) {
				String x = column < a.size() ? a.get(column) : "";
				String y = column < b.size() ? b.get(column) : "";
				BigDecimal nx = number(x);
				BigDecimal ny = number(y);
				// Cells compare numerically only when both parse as numbers, so "9" comes before
				// "10". Numbers come before text, and text compares as text, ignoring case.
				if (nx != null && ny != null) {
					return nx.compareTo(ny);
				}
				if (nx != null || ny != null) {
					return nx != null ? -1 : 1;
				}
				return x.compareToIgnoreCase(y);
			}
		};
		Collections.sort(rows, sortAscending ? comparator : Collections.reverseOrder(comparator));
		table.setSortColumn(table.getColumn(column));
		table.setSortDirection(sortAscending ? SWT.UP : SWT.DOWN);
		// The table is virtual. clearAll makes every item ask for its text again through SetData,
		// which now reads the sorted rows.
		table.clearAll();
	}

	private static BigDecimal number(final String text) {
		try {
			// BigDecimal accepts forms like "-2.5" or "1e3". Any other text gives null, and that
			// cell is compared as text.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Copies the selected rows (or all rows, when nothing is selected) as tab-separated text. */
	private void copySelection() {
		int[] indices = table.getSelectionIndices();
		// With nothing selected, every row is copied. The header line is always copied first.
		if (indices.length == 0) {
			indices = new int[rows.size()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i;
			}
		}
		StringBuilder text = new StringBuilder();
		text.append(String.join("\t", headers)).append('\n');
		for (int index : indices) {
			// The selection indices refer to the current, possibly sorted order of rows, which is
			// also the order of the items.
			text.append(String.join("\t", rows.get(index))).append('\n');
		}
		clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
	}

	public void reset() {
		asyncExec(new Runnable() {
			@Override
			public void run() {
				// While a custom table is shown, only the command list is reloaded. The custom
				// table and its job are left alone.
				if (shownCustom != null) {
					loadCommands(null);
					return;
				}
				cancelRunningJob();
				shown = null;
				setTable(Collections.<List<String>>emptyList());
				loadCommands(null);
			}
		});
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		// A state change updates only the menus' availability. The shown table is recomputed only
		// on Refresh.
		menus.updateForCurrentState(GetCommandsCommand.Category.TABLE);
	}

	@Override
	public void setFocus() {
		if (table != null && !table.isDisposed()) {
			table.setFocus();
		}
	}

	@Override
	public void dispose() {
		StaticListenerRegistry.unregisterListener((ILifecycleListener) this);
		StaticListenerRegistry.unregisterListener((IAnimationListener) this);
		menus.dispose();
		// The listener is removed so the source stops calling into the disposed view.
		setShownCustom(null);
		if (runningJob != null) {
			// Cancelling also sends ProB the user interrupt, see canceling.
			runningJob.cancel();
		}
		if (clipboard != null) {
			clipboard.dispose();
		}
		super.dispose();
	}
}
