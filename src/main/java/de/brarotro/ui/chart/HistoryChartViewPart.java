package de.brarotro.ui.chart;

import de.brarotro.core.Animator;
import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.command.CommandFormulas;
import de.brarotro.core.command.ComposedCommand;
import de.brarotro.core.command.EvaluateRawTermsCommand;
import de.brarotro.core.domainobjects.History;
import de.brarotro.core.domainobjects.HistoryItem;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.prolog.term.PrologTerm;
import de.brarotro.ui.DetachedViews;
import de.brarotro.ui.StaticListenerRegistry;
import de.brarotro.ui.console.ConsoleViewPart;
import de.brarotro.ui.graph.GraphViewPart;
import de.brarotro.ui.settings.ModelSettings;
import de.brarotro.ui.settings.SavedFormulasMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eventb.core.IEventBRoot;

/**
 * Shows the values of expressions and predicates in each step of the
 * animation history as a chart. The formulas are evaluated in a background
 * job and saved per model; the values can be saved as a csv file and the chart
 * as a png image.
 */
public class HistoryChartViewPart extends ViewPart implements ILifecycleListener, IAnimationListener {

	private static final String COMMAND = "history_chart";

	private static final String SERIES_KEY = "history_chart_series";
	private static final String X_KEY = "history_chart_x";

	/** The evaluation commands one composed command holds at most. */
	private static final int BATCH = 100;

	private static final List<String> BOOLEANS = Arrays.asList("FALSE", "TRUE");
	private static final List<String> NO_CARRIER = Collections.unmodifiableList(new ArrayList<>());

	/** The marker of a value that could not be evaluated. */
	private static final String FAILED = "\u0000";

	/** A formula of the chart, with its colour. */
	private static final class Entry {
		final String formula;
		final int colour;
		boolean visible = true;

		Entry(final String formula, final int colour) {
			this.formula = formula;
			this.colour = colour;
		}
	}

	public static final String VIEW_ID = "de.brarotro.ui.HistoryChartView";

	private final List<Entry> entries = new ArrayList<>();
	private int nextColour;
	private Text field;
	private Text xField;
	private Label status;
	private Table list;
	private ChartCanvas chart;
	private Action stepLines;
	private Action separate;

	/** formula -> state id -> value as text (or {@link #FAILED}). */
	private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

	/** formula -> parsed term. */
	private final Map<String, PrologTerm> parsed = new ConcurrentHashMap<>();

	/** formula -> error message. */
	private final Map<String, String> parseErrors = new ConcurrentHashMap<>();

	/** formula -> the elements of its carrier set, possibly empty. */
	private final Map<String, List<String>> carriers = new ConcurrentHashMap<>();

	/** formula -> a value it has no numerical representation for. */
	private final Map<String, String> notNumeric = new HashMap<>();

	private Job job;
	private boolean updateAgain;
	private IEventBRoot model;

	private static final class Result {
		final Map<String, Map<String, String>> values = new HashMap<>();
		final Map<String, PrologTerm> parsed = new HashMap<>();
		final Map<String, String> parseErrors = new HashMap<>();
		final Map<String, List<String>> carriers = new HashMap<>();
		String error;
	}

	@Override
	public void createPartControl(final Composite parent) {
		DetachedViews.viewCreated(this);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		parent.setLayout(layout);

		createFields(parent);

		status = new Label(parent, SWT.WRAP);
		GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false);
		statusData.horizontalIndent = 5;
		status.setLayoutData(statusData);

		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createList(sash);
		chart = new ChartCanvas(sash);
		chart.setStepListener(this::gotoStep);
		sash.setWeights(new int[] { 22, 78 });

		createActions();
		StaticListenerRegistry.registerListener((ILifecycleListener) this);
		StaticListenerRegistry.registerListener((IAnimationListener) this);
		modelChanged();
	}

	private void createFields(final Composite parent) {
		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout rowLayout = new GridLayout(5, false);
		rowLayout.marginHeight = 2;
		row.setLayout(rowLayout);

		new Label(row, SWT.NONE).setText("Expression:");
		field = new Text(row, SWT.BORDER | SWT.SINGLE);
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		field.setMessage("a number, e.g. card(active), or a predicate; Enter adds it");
		field.setToolTipText(
			"An expression with a number (integer or real), a boolean, an element of an enumerated set "
				+ "or a predicate: Enter adds it to the chart.\nTab or Ctrl+Space: complete identifiers");
		field.addListener(SWT.DefaultSelection, e -> {
			String text = field.getText().trim();
			if (!text.isEmpty()) {
				addFormula(text);
				field.selectAll();
			}
		});
		ConsoleViewPart.installMathSymbols(field);
		ConsoleViewPart.installCompletion(field);

		new SavedFormulasMenu(row, ModelSettings.Kind.CHART, field, new SavedFormulasMenu.Host() {
			@Override
			public String currentCommand() {
				return COMMAND;
			}

			@Override
			public String commandName(final String command) {
				return "History Chart";
			}

			@Override
			public void show(final String formula, final String command) {
				addFormula(formula);
			}

			@Override
			public void status(final String message) {
				setStatus(message, false);
			}
		});

		new Label(row, SWT.NONE).setText("X axis:");
		xField = new Text(row, SWT.BORDER | SWT.SINGLE);
		GridData xData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		xData.widthHint = 140;
		xField.setLayoutData(xData);
		xField.setMessage("history step");
		xField.setToolTipText("Empty: the history step. Or a numerical expression, e.g. a time variable: "
			+ "the formulas are drawn over its values (Enter applies it)");
		xField.addListener(SWT.DefaultSelection, e -> {
			remember();
			update();
		});
		ConsoleViewPart.installMathSymbols(xField);
		ConsoleViewPart.installCompletion(xField);
	}

	private void createList(final Composite parent) {
		list = new Table(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		list.setToolTipText("The formulas of the chart: uncheck one to hide it; Delete removes it");
		list.addListener(SWT.Selection, e -> {
			if (e.detail == SWT.CHECK) {
				TableItem item = (TableItem) e.item;
				Entry entry = (Entry) item.getData();
				entry.visible = item.getChecked();
				showChart();
			}
		});
		list.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
				removeSelected();
			}
		});
		list.addListener(SWT.MouseDoubleClick, e -> {
			// A double-click on a row copies that formula to the expression
			// field, so it can be edited and added again
			TableItem[] selected = list.getSelection();
			if (selected.length == 1) {
				field.setText(((Entry) selected[0].getData()).formula);
			}
		});
		Menu menu = new Menu(list);
		MenuItem edit = new MenuItem(menu, SWT.PUSH);
		edit.setText("Copy to the Expression Field");
		edit.addListener(SWT.Selection, e -> {
			TableItem[] selected = list.getSelection();
			if (selected.length > 0) {
				field.setText(((Entry) selected[0].getData()).formula);
			}
		});
		MenuItem remove = new MenuItem(menu, SWT.PUSH);
		remove.setText("Remove");
		remove.addListener(SWT.Selection, e -> removeSelected());
		MenuItem removeAll = new MenuItem(menu, SWT.PUSH);
		removeAll.setText("Remove All");
		removeAll.addListener(SWT.Selection, e -> {
			entries.clear();
			changed();
		});
		menu.addListener(SWT.Show, e -> {
			edit.setEnabled(list.getSelectionCount() > 0);
			remove.setEnabled(list.getSelectionCount() > 0);
			removeAll.setEnabled(!entries.isEmpty());
		});
		list.setMenu(menu);
		list.addListener(SWT.Dispose, e -> disposeImages());
	}

	private void createActions() {
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();

		stepLines = new Action("Steps", SWT.TOGGLE) {
			@Override
			public void run() {
				chart.setStepLines(isChecked());
			}
		};
		stepLines.setToolTipText("Draw the values as steps (a value holds until the next event); "
			+ "otherwise connect them by straight lines");
		stepLines.setChecked(true);
		toolBar.add(stepLines);

		separate = new Action("Separate Charts", SWT.TOGGLE) {
			@Override
			public void run() {
				chart.setSeparate(isChecked());
			}
		};
		separate.setToolTipText("One chart per formula, each with its own scale, on top of each other");
		toolBar.add(separate);
		toolBar.add(new Separator());

		Action refresh = new Action("Refresh") {
			@Override
			public void run() {
				values.clear();
				parsed.clear();
				parseErrors.clear();
				update();
			}
		};
		refresh.setToolTipText("Evaluate the formulas again in all states of the history");
		toolBar.add(refresh);
		toolBar.add(new Separator());

		Action csv = new Action("Save Values As...") {
			@Override
			public void run() {
				saveCsv();
			}
		};
		csv.setToolTipText("Save the values in each step of the history as comma-separated values (.csv)");
		csv.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		toolBar.add(csv);

		Action png = new Action("Save Image As...") {
			@Override
			public void run() {
				savePng();
			}
		};
		png.setToolTipText("Save the chart as an image (.png)");
		toolBar.add(png);
	}

	// ------------------------------------------------------- the formulas -

	/** Adds a formula, or just shows it again when it is already in the chart. */
	public void addFormula(final String formula) {
		String text = formula.trim();
		if (text.isEmpty()) {
			return;
		}
		for (Entry e : entries) {
			if (e.formula.equals(text)) {
				e.visible = true;
				changed();
				return;
			}
		}
		entries.add(new Entry(text, nextColour++));
		changed();
	}

	private void removeSelected() {
		for (TableItem item : list.getSelection()) {
			entries.remove(item.getData());
		}
		changed();
	}

	private void changed() {
		remember();
		fillList();
		update();
	}

	/** Saves the formulas for the current model. */
	private void remember() {
		if (model == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Entry e : entries) {
			text.append(e.formula.replace('\n', ' ')).append('\n');
		}
		ModelSettings.setLastFormula(model, ModelSettings.Kind.CHART, SERIES_KEY, text.toString());
		ModelSettings.setLastFormula(model, ModelSettings.Kind.CHART, X_KEY,
			xField.getText().trim());
	}

	private final List<Image> images = new ArrayList<>();

	private void disposeImages() {
		for (Image image : images) {
			image.dispose();
		}
		images.clear();
	}

	private void fillList() {
		list.setRedraw(false);
		try {
			list.removeAll();
			disposeImages();
			for (Entry e : entries) {
				TableItem item = new TableItem(list, SWT.NONE);
				item.setData(e);
				item.setChecked(e.visible);
				item.setImage(swatch(e.colour));
			}
			updateLabels();
		} finally {
			list.setRedraw(true);
		}
	}

	/** Shows the text, and the reason why a formula has no curve, of the rows. */
	private void updateLabels() {
		for (TableItem item : list.getItems()) {
			Entry e = (Entry) item.getData();
			String text = e.formula;
			String error = parseErrors.get(e.formula);
			String reason = notNumeric.get(e.formula);
			if (error != null) {
				text += "  (error)";
			} else if (reason != null) {
				text += "  (not numerical)";
			}
			if (!text.equals(item.getText())) {
				item.setText(text);
			}
			item.setForeground(error == null && reason == null ? null : list.getDisplay().getSystemColor(SWT.COLOR_RED));
			item.setChecked(e.visible);
		}
	}

	private Image swatch(final int colour) {
		Display display = list.getDisplay();
		Image image = new Image(display, 12, 12);
		GC gc = new GC(image);
		gc.setBackground(list.getBackground());
		gc.fillRectangle(0, 0, 12, 12);
		gc.setBackground(chart.colour(colour));
		gc.fillRectangle(1, 1, 10, 10);
		gc.dispose();
		images.add(image);
		return image;
	}

	// ---------------------------------------------------- the animation -

	private void modelChanged() {
		cancelJob();
		values.clear();
		parsed.clear();
		parseErrors.clear();
		carriers.clear();
		notNumeric.clear();
		entries.clear();
		nextColour = 0;
		model = ModelSettings.animatedModel();
		xField.setText("");
		if (model != null) {
			String series = ModelSettings.lastFormula(model, ModelSettings.Kind.CHART, SERIES_KEY);
			if (series != null) {
				for (String formula : series.split("\n")) {
					if (!formula.trim().isEmpty()) {
						entries.add(new Entry(formula.trim(), nextColour++));
					}
				}
			}
			String x = ModelSettings.lastFormula(model, ModelSettings.Kind.CHART, X_KEY);
			if (x != null) {
				xField.setText(x);
			}
		}
		fillList();
		update();
	}

	@Override
	public void reset() {
		asyncExec(this::modelChanged);
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		asyncExec(this::update);
	}

	private void update() {
		Animator animator = Animator.getAnimator();
		IEventBRoot animated = ModelSettings.animatedModel();
		if (animated != null && !animated.equals(model)) {
			modelChanged(); // View gets changed over to the new model
			return;
		}
		if (!animator.isMachineLoaded()) {
			chart.showData(null, "No model is being animated.");
			setStatus("", false);
			return;
		}
		if (entries.isEmpty()) {
			chart.showData(null, "Enter a numerical expression above, e.g. card(active),"
				+ "\nto see its value in each step of the animation history.");
			setStatus("", false);
			return;
		}
		if (job != null) {
			updateAgain = true; // At most one evaluation job at a time
			return;
		}
		List<String> formulas = formulas();
		History history = animator.getHistory();
		HistoryItem[] items = history.getAllItems();
		Job evaluation = new Job("ProB History Chart") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				Result result = evaluate(animator, formulas, items, monitor);
				asyncExec(() -> {
					if (job != this) {
						return;
					}
					job = null;
					merge(result);
					if (updateAgain) {
						updateAgain = false;
						update();
					} else {
						showChart();
						if (result.error != null) {
							setStatus(result.error, true);
						}
					}
				});
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				Animator.getAnimator().sendUserInterruptSignal();
			}
		};
		evaluation.setSystem(true);
		this.job = evaluation;
		updateAgain = false;
		evaluation.schedule();
	}

	/** The formulas to evaluate: the entries, and the x axis expression. */
	private List<String> formulas() {
		List<String> formulas = new ArrayList<>();
		for (Entry e : entries) {
			formulas.add(e.formula);
		}
		String x = xField.getText().trim();
		if (!x.isEmpty() && !formulas.contains(x)) {
			formulas.add(x);
		}
		return formulas;
	}

	private void merge(final Result result) {
		parsed.putAll(result.parsed);
		parseErrors.putAll(result.parseErrors);
		carriers.putAll(result.carriers);
		for (Map.Entry<String, Map<String, String>> e : result.values.entrySet()) {
			values.computeIfAbsent(e.getKey(), key -> new ConcurrentHashMap<>()).putAll(e.getValue());
		}
	}

	/**
	 * Parses the formulas and evaluates their missing values, runs in a job
	 * thread. At most {@value #BATCH} evaluation commands are composed into one:
	 * when a composed command fails, its commands are executed one by one.
	 */
	private Result evaluate(final Animator animator, final List<String> formulas, final HistoryItem[] items,
		final IProgressMonitor monitor) {
		Result res = new Result();
		Map<String, PrologTerm> terms = new HashMap<>(parsed);
		List<String> ok = new ArrayList<>(); // formulas parsed successfully
		for (String formula : formulas) {
			if (!terms.containsKey(formula) && !parseErrors.containsKey(formula)) {
				parse(animator, formula, res);
			}
			terms.putAll(res.parsed);
			if (terms.containsKey(formula)) {
				ok.add(formula);
			}
		}
		findCarriers(animator, ok, res);
		// The missing values: state id -> the formulas still to evaluate there
		Map<String, List<String>> missing = new LinkedHashMap<>();
		for (HistoryItem item : items) {
			State state = item.getState();
			if (state == null || !state.isInitialized()) {
				continue; // No values in a state before initialisation
			}
			for (String formula : ok) {
				Map<String, String> fromState = values.get(formula);
				if (fromState != null && fromState.containsKey(state.getId())) {
					continue;
				}
				missing.computeIfAbsent(state.getId(), id -> new ArrayList<>()).add(formula);
			}
		}
		List<EvaluateRawTermsCommand> commands = new ArrayList<>();
		List<List<String>> commandFormulas = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : missing.entrySet()) {
			List<PrologTerm> stateTerms = new ArrayList<>();
			for (String formula : e.getValue()) {
				stateTerms.add(terms.get(formula));
			}
			commands.add(new EvaluateRawTermsCommand(e.getKey(), stateTerms));
			commandFormulas.add(e.getValue());
		}
		for (int start = 0; start < commands.size(); start += BATCH) {
			if (monitor.isCanceled()) {
				res.error = "Stopped.";
				return res;
			}
			int end = Math.min(commands.size(), start + BATCH);
			List<EvaluateRawTermsCommand> batch = commands.subList(start, end);
			try {
				Animator.callQuietly(() -> {
					animator.execute(new ComposedCommand(batch));
					return null;
				});
			} catch (ProBException e) {
				// The whole batch failed: evaluate the batch's states one by
				// one instead
				for (EvaluateRawTermsCommand command : batch) {
					try {
						Animator.callQuietly(() -> {
							animator.execute(command);
							return null;
						});
					} catch (ProBException e2) {
						res.error = "ProB could not evaluate the formulas in some states"
							+ " (they have no value there): " + e2.getMessage();
					}
				}
			}
			for (int i = start; i < end; i++) {
				EvaluateRawTermsCommand command = commands.get(i);
				List<String> computed = command.getValues();
				List<String> formulasOfCommand = commandFormulas.get(i);
				for (int m = 0; m < formulasOfCommand.size(); m++) {
					res.values.computeIfAbsent(formulasOfCommand.get(m), f -> new HashMap<>())
						.put(command.getStateId(),
							computed == null || m >= computed.size() ? FAILED : computed.get(m));
				}
			}
		}
		return res;
	}

	/**
	 * Finds out which formulas are the element of an enumerated set, and which
	 * elements it has. Without an Event-B model there are no carrier sets.
	 */
	private void findCarriers(final Animator animator, final List<String> formulas, final Result res) {
		LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		for (String formula : formulas) {
			if (carriers.containsKey(formula)) {
				continue; // The carrier set of a formula does not change
			}
			List<String> elements = NO_CARRIER;
			try {
				if (ldp instanceof EventBAnimatorPart) {
					EventBAnimatorPart eventB = (EventBAnimatorPart) ldp;
					String set = eventB.carrierSetOf(formula);
					if (set != null) {
						elements = eventB.enumeratedElements(set);
					}
				}
			} catch (RuntimeException e) {
				// Looking it up is optional: the expression is used as it is
			}
			res.carriers.put(formula, elements);
		}
	}

	private static void parse(final Animator animator, final String formula, final Result res) {
		Map<String, PrologTerm> parsed = res.parsed;
		Map<String, String> parseErrors = res.parseErrors;
		try {
			parsed.put(formula, CommandFormulas.parseExpression(animator, formula));
			return;
		} catch (ProBParseException e) {
			// Maybe a predicate: formula -> bool(formula)
			try {
				CommandFormulas.parseFormula(animator, formula);
				parsed.put(formula, CommandFormulas.parseExpression(animator, "bool(" + formula + ")"));
			} catch (ProBParseException e2) {
				String message = e2.getMessage();
				parseErrors.put(formula, message == null ? "a syntax error" : message);
			}
		} catch (RuntimeException e) {
			parseErrors.put(formula, e.toString());
		}
	}

	private void showChart() {
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded() || chart.isDisposed()) {
			return;
		}
		History history = animator.getHistory();
		HistoryItem[] items = history.getAllItems();
		int current = history.getCurrentPosition();
		String[] events = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			events[i] = i == 0 ? "" : eventName(items[i - 1].getOperation());
		}
		notNumeric.clear();
		List<ChartCanvas.Series> series = new ArrayList<>();
		List<String> problems = new ArrayList<>();
		for (Entry e : entries) {
			ChartCanvas.Series s = series(e.formula, e.colour, items, problems);
			if (e.visible && s != null) {
				series.add(s);
			}
		}
		ChartCanvas.Series x = null;
		String xFormula = xField.getText().trim();
		if (!xFormula.isEmpty()) {
			x = series(xFormula, 0, items, problems);
			if (x == null) {
				problems.add(0, "The x axis is the history step.");
			}
		}
		updateLabels();
		String message = null;
		if (series.isEmpty()) {
			message = entries.isEmpty() ? null : "No formula with numerical values is shown.";
		}
		chart.showData(new ChartCanvas.Data(items.length, current, events, series, x), message);
		if (!problems.isEmpty()) {
			setStatus(String.join(" ", problems), true);
		} else {
			setStatus(items.length + (items.length == 1 ? " step" : " steps")
				+ " in the history, the current one is " + current
				+ ". Click a point to go to its step; the mouse wheel zooms,"
				+ " dragging moves, a double-click shows all steps.", false);
		}
	}

	/**
	 * Turns a formula's values into a series, one value per step of the
	 * history. A number is used as it is, a boolean is 0/1. An element of an
	 * enumerated set is its position in the set (or, when the set's elements
	 * are not known, in the naturally sorted values), and the set is the list
	 * of categories. A formula with no numerical value at all gives no series.
	 */
	private ChartCanvas.Series series(final String formula, final int colour, final HistoryItem[] items,
		final List<String> problems) {
		String error = parseErrors.get(formula);
		if (error != null) {
			problems.add(formula + ": " + firstLine(error));
			return null;
		}
		Map<String, String> known = values.get(formula);
		double[] numbers = new double[items.length];
		String[] texts = new String[items.length];
		Arrays.fill(numbers, Double.NaN);
		List<String> carrier = carriers.get(formula);
		List<String> categories = carrier == null || carrier == NO_CARRIER ? null : new ArrayList<>(carrier);
		// The categories are not known in advance: collect them from the values
		if (categories != null && categories.isEmpty()) {
			categories.addAll(ChartNumbers.naturallySorted(texts(formula, items)));
		}
		boolean any = false;
		boolean bool = true;
		String other = null;
		for (int i = 0; i < items.length; i++) {
			State state = items[i].getState();
			String text = known == null || state == null ? null : known.get(state.getId());
			if (text == null) {
				continue;
			}
			if (text.equals(FAILED)) {
				texts[i] = "could not be evaluated";
				continue;
			}
			texts[i] = text;
			String t = text.trim();
			if (categories != null) {
				int k = categories.indexOf(t);
				if (k < 0) {
					categories.add(t); // A value not among the known categories
					k = categories.size() - 1;
				}
				numbers[i] = k;
				any = true;
			} else if (t.equals("TRUE") || t.equals("FALSE")) {
				numbers[i] = t.equals("TRUE") ? 1 : 0;
				any = true;
			} else {
				double v = ChartNumbers.parse(t);
				if (Double.isNaN(v)) {
					if (other == null) {
						other = t;
					}
				} else {
					numbers[i] = v;
					any = true;
					bool = false;
				}
			}
		}
		if (!any && other != null) {
			notNumeric.put(formula, other);
			problems.add(formula + " has no numerical value (e.g. "
				+ ChartNumbers.shorten(other, 40) + "): use e.g. card(...) for a set.");
			return null;
		}
		return new ChartCanvas.Series(formula, colour, numbers, texts,
			!any ? null : categories != null ? categories : bool ? BOOLEANS : null);
	}

	/** The values of a formula in all steps of the history. */
	private List<String> texts(final String formula, final HistoryItem[] items) {
		Map<String, String> known = values.get(formula);
		List<String> texts = new ArrayList<>();
		if (known == null) {
			return texts;
		}
		for (HistoryItem item : items) {
			State state = item.getState();
			String text = state == null ? null : known.get(state.getId());
			if (text != null && !text.equals(FAILED)) {
				texts.add(text.trim());
			}
		}
		return texts;
	}

	private static String firstLine(final String text) {
		int nl = text.indexOf('\n');
		return nl < 0 ? text : text.substring(0, nl);
	}

	private static String eventName(final Operation operation) {
		if (operation == null) {
			return "";
		}
		List<String> arguments = operation.getArguments();
		return arguments == null || arguments.isEmpty() ? operation.getName()
			: operation.getName() + "(" + String.join(", ", arguments) + ")";
	}

	private void gotoStep(final int step) {
		History history = Animator.getAnimator().getHistory();
		if (step < 0 || step >= history.size() || step == history.getCurrentPosition()) {
			return;
		}
		try {
			history.gotoPos(step);
		} catch (ProBException e) {
			setStatus("Could not go to step " + step + ": " + e.getMessage(), true);
		}
	}

	// ------------------------------------------------------- the saving -

	/** Writes the formula values in each step of the history to a csv file. */
	private void saveCsv() {
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded() || entries.isEmpty()) {
			setStatus("There are no values to save.", false);
			return;
		}
		String path = choose("*.csv", "Comma-separated values (*.csv)", "history_chart.csv");
		if (path == null) {
			return;
		}
		HistoryItem[] items = animator.getHistory().getAllItems();
		List<String> formulas = formulas();
		StringBuilder text = new StringBuilder("Step,Event,State");
		for (String formula : formulas) {
			text.append(',').append(csv(formula));
		}
		text.append("\r\n");
		for (int i = 0; i < items.length; i++) {
			State state = items[i].getState();
			text.append(i).append(',').append(csv(i == 0 ? "" : eventName(items[i - 1].getOperation())))
				.append(',').append(csv(state == null ? "" : state.getId()));
			for (String formula : formulas) {
				Map<String, String> known = values.get(formula);
				String value = known == null || state == null ? null : known.get(state.getId());
				text.append(',').append(value == null || value.equals(FAILED) ? "" : csv(value));
			}
			text.append("\r\n");
		}
		try {
			Files.write(new File(path).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			setStatus("Saved the values to " + path, false);
		} catch (IOException e) {
			setStatus("Could not save " + path + ": " + e.getMessage(), true);
		}
	}

	private static String csv(final String cell) {
		if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0) {
			return '"' + cell.replace("\"", "\"\"") + '"';
		}
		return cell;
	}

	/** Writes the chart itself to a png image. */
	private void savePng() {
		Rectangle area = chart.getClientArea();
		if (area.width < 10 || area.height < 10) {
			return;
		}
		String path = choose("*.png", "PNG image (*.png)", "history_chart.png");
		if (path == null) {
			return;
		}
		Image image = new Image(chart.getDisplay(), area.width, area.height);
		GC gc = new GC(image);
		try {
			chart.paint(gc, area.width, area.height, false);
		} finally {
			gc.dispose();
		}
		try {
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(path, SWT.IMAGE_PNG);
			setStatus("Saved the chart to " + path, false);
		} catch (RuntimeException e) {
			setStatus("Could not save " + path + ": " + e.getMessage(), true);
		} finally {
			image.dispose();
		}
	}

	/** A file dialog suggesting a name from the model. */
	private String choose(final String extension, final String name, final String file) {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { extension });
		dialog.setFilterNames(new String[] { name });
		String base = model == null ? file
			: GraphViewPart.fileName(model.getComponentName() + "_" + file.substring(0, file.indexOf('.')))
			+ file.substring(file.indexOf('.'));
		dialog.setFileName(base);
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) {
			return null;
		}
		String suffix = extension.substring(1);
		if (!path.toLowerCase(Locale.ROOT).endsWith(suffix)) {
			path += suffix;
		}
		return path;
	}

	// ------------------------------------------ the view plumbing/common -

	private void cancelJob() {
		if (job != null) {
			job.cancel();
		}
		job = null;
		updateAgain = false;
	}

	private void asyncExec(final Runnable runnable) {
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (chart != null && !chart.isDisposed()) {
				runnable.run();
			}
		});
	}

	private void setStatus(final String message, final boolean error) {
		status.setText(message);
		status.setForeground(error ? status.getDisplay().getSystemColor(SWT.COLOR_RED) : null);
		status.getParent().layout();
	}

	@Override
	public void setFocus() {
		if (field != null && !field.isDisposed()) {
			field.setFocus();
		}
	}

	@Override
	public void dispose() {
		StaticListenerRegistry.unregisterListener((ILifecycleListener) this);
		StaticListenerRegistry.unregisterListener((IAnimationListener) this);
		cancelJob();
		disposeImages();
		super.dispose();
	}
}
