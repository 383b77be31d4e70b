package de.brarotro.ui.graph;

import de.brarotro.core.Animator;
import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.PrologException;
import de.brarotro.core.command.CallDotCommand;
import de.brarotro.core.command.CommandFormulas;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.core.command.GetCurrentPreferencesCommand;
import de.brarotro.core.command.GetEquivalenceClassStatesCommand;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.prolog.term.PrologTerm;
import de.brarotro.ui.CommandMenus;
import de.brarotro.ui.CommandPreferencesDialog;
import de.brarotro.ui.DetachedViews;
import de.brarotro.ui.DotSource;
import de.brarotro.ui.ProbUiPlugin;
import de.brarotro.ui.StaticListenerRegistry;
import de.brarotro.ui.console.ConsoleViewPart;
import de.brarotro.ui.settings.ModelSettings;
import de.brarotro.ui.settings.SavedFormulasMenu;
import de.brarotro.ui.stateview.LoadShortestTraceHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eventb.core.IContextRoot;
import org.eventb.core.IEventBRoot;
import org.eventb.core.IMachineRoot;
import org.rodinp.core.IRodinProject;
import org.rodinp.core.RodinDBException;

/**
 * A view that shows the graphs of ProB: the available graphs are listed in
 * toolbar menus, choosing one computes it in a background job with ProB and
 * GraphViz and shows the resulting SVG in an embedded browser.
 */
public class GraphViewPart extends ViewPart implements ILifecycleListener, IAnimationListener {
	public static final String VIEW_ID = "de.brarotro.ui.GraphView";

	// the labels of the toolbar menus for the command groups of ProB, in menu
	// order
	private static final Map<String, String> GROUP_LABELS = new LinkedHashMap<>();
	static {
		GROUP_LABELS.put("state_space_visualisation", "State Space");
		GROUP_LABELS.put("state_visualisation", "State");
		GROUP_LABELS.put("formula_visualisation", "Formula");
		GROUP_LABELS.put("trace_visualisation", "Trace");
		GROUP_LABELS.put("data_flow_info", "Data Flow");
		GROUP_LABELS.put("machine_info", "Machine");
		GROUP_LABELS.put("debug_info", "Debug");
	}

	/**
	 * Hidden groups keep their label but get no toolbar menu.
	 */
	private static final Set<String> HIDDEN_GROUPS = new HashSet<>(Arrays.asList("debug_info"));

	// graphs left out of the menus
	private static final Set<String> HIDDEN_COMMANDS = new HashSet<>(
			Arrays.asList("definitions", "operations", "custom_graph", "goal", "last_mcts_tree", "rule_dependency_graph", "proof_tree_graph"));

	// graphs in whose nodes one can click a state
	private static final String CURRENT_STATE_GRAPH = "current_state";
	/**
	 * For these graphs the page gets %CLICKABLE% as true.
	 */
	private static final Set<String> STATE_GRAPHS = new HashSet<>(
			Arrays.asList("state_space", "state_space_sfdp", CURRENT_STATE_GRAPH, "history"));
	// graphs whose nodes link to machines and contexts (clicking one opens it
	// in the editor); the value of a clicked node is the name of the machine
	// or of the context
	private static final Set<String> MODEL_GRAPHS = new HashSet<>(
			Arrays.asList("machine_hierarchy", "event_hierarchy", "variable_hierarchy"));
	// graphs whose nodes are equivalence classes of states; clicking a node
	// goes to one of its states
	private static final Set<String> CLASS_GRAPHS = new HashSet<>(
			Arrays.asList("signature_merge", "transition_diagram"));
	// how many states of a clicked node are asked for
	private static final int CLASS_MENU_STATES = 30;

	// commands of graphs that other parts can show by name
	public static final String EXPRESSION_GRAPH = "expr_as_graph";
	/**
	 * The same command as DEFAULT_FORMULA_GRAPH, and also a graph of equivalence classes.
	 */
	public static final String EXPRESSION_PROJECTION = "transition_diagram";
	public static final String INVARIANT_GRAPH = "invariant";
	public static final String LAST_ERROR_GRAPH = "last_error";
	// the graph shown for a formula when no formula graph is chosen
	private static final String DEFAULT_FORMULA_GRAPH = "transition_diagram";

	// the preference of ProB with the path of the dot program of GraphViz
	private static final String DOT_PREFERENCE = "DOT";
	/**
	 * "dot" without a path is looked up in the PATH by ProcessBuilder; the full paths are used
	 * when it is not found there.
	 */
	private static final String[] DOT_LOCATIONS = { "dot", "/opt/homebrew/bin/dot", "/usr/local/bin/dot",
		"/usr/bin/dot", "C:/Program Files/Graphviz/bin/dot.exe" };
	// the time dot may take before it is stopped
	private static final long DOT_TIMEOUT_SECONDS = 120;

	private Browser browser;
	private Text formulaField;
	// the page for a graph, read from the resource graph.html
	private String template;
	// the job computing the graph, which the Stop action cancels
	private Job runningJob;
	private Action stop;
	private Action save;
	// the graph which is shown at the moment (the dot source and svg are kept
	// for saving it in a file), null while only a message is shown
	private Graph shownGraph;
	private CommandMenus menus;
	// the command which is shown or whose formula is asked for at the moment
	private GetCommandsCommand.CommandInfo shown;
	// the menu with the states of a clicked node of an equivalence class graph
	private Menu classMenu;

	@Override
	public void createPartControl(final Composite parent) {
		DetachedViews.viewCreated(this);

		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		parent.setLayout(layout);

		createFormulaField(parent);

		// the browser showing the graph
		final Composite browserArea = new Composite(parent, SWT.NONE);
		browserArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browserArea.setLayout(new FillLayout());
		try {
			browser = new Browser(browserArea, SWT.NONE);
		} catch (final SWTError e) {
			// the Browser needs a native web view library, which is missing on
			// some installations
			final Label label = new Label(browserArea, SWT.WRAP);
			label.setText("The ProB Graph view needs an embedded web browser, which is not available: "
					+ e.getMessage());
			// The view is left without actions, menus or listeners; the other methods check
			// browser or menus for null before use, and since the listeners are not registered,
			// currentStateChanged is never called.
			return;
		}
		template = loadTemplate();
		// a clicked state node: go to that state
		new BrowserFunction(browser, "probGotoState") {
			@Override
			public Object function(final Object[] arguments) {
				// Calls from the page with other arguments are ignored.
				if (arguments.length == 1 && (arguments[0] instanceof String)) {
					gotoState((String) arguments[0]);
				}
				return null;
			}
		};
		// a clicked node of a hierarchy graph: the machine (or context) is
		// opened in the editor, and a clicked event or identifier is selected
		// there
		new BrowserFunction(browser, "probOpenModel") {
			@Override
			public Object function(final Object[] arguments) {
				if (arguments.length >= 1 && (arguments[0] instanceof String)) {
					openModel((String) arguments[0],
							arguments.length >= 2 && (arguments[1] instanceof String) ? (String) arguments[1] : null,
							arguments.length >= 3 && "identifier".equals(arguments[2]));
				}
				return null;
			}
		};
		// a clicked node which represents an equivalence class: go to one of
		// its states
		new BrowserFunction(browser, "probGotoClass") {
			@Override
			public Object function(final Object[] arguments) {
				if (arguments.length >= 1 && (arguments[0] instanceof String)) {
					gotoClass((String) arguments[0],
							arguments.length >= 2 && (arguments[1] instanceof String)
									&& !((String) arguments[1]).isEmpty() ? (String) arguments[1] : null);
				}
				return null;
			}
		};
		createActions();
		// The casts select the register overload for each listener interface.
		StaticListenerRegistry.registerListener((ILifecycleListener) this);
		StaticListenerRegistry.registerListener((IAnimationListener) this);
		loadCommands(null);
	}

	// the formula field above the graph, used by those graphs which end in
	// "..." (their names ask for a formula) and by showFormulaGraph()
	private void createFormulaField(final Composite parent) {
		final Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 2;
		row.setLayout(layout);
		final Label label = new Label(row, SWT.NONE);
		label.setText("Formula:");
		formulaField = new Text(row, SWT.BORDER | SWT.SINGLE);
		formulaField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		formulaField.setMessage("for the graphs ending in \"...\", e.g. State Space Expression Projection...");
		formulaField.setToolTipText(
				"The expression or predicate for the graphs that need one (their names end in \"...\").\n"
						+ "Enter: show that graph again, or the State Space Expression Projection\n"
						+ "Tab or Ctrl+Space: complete identifiers");
		formulaField.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
				if (shown != null && shown.getFormulaArguments() > 0) {
					showGraph(shown);
				} else if (menus != null) {
					showGraph(menus.find(DEFAULT_FORMULA_GRAPH));
				}
			}
		});
		ConsoleViewPart.installMathSymbols(formulaField);
		ConsoleViewPart.installCompletion(formulaField);
		// the saved formulas of the graphs of the model
		new SavedFormulasMenu(row, ModelSettings.Kind.GRAPH, formulaField, new SavedFormulasMenu.Host() {
			@Override
			public String currentCommand() {
				return shown != null && shown.getFormulaArguments() > 0 ? shown.getCommand() : DEFAULT_FORMULA_GRAPH;
			}

			@Override
			public String commandName(final String command) {
				final GetCommandsCommand.CommandInfo info = menus == null ? null : menus.find(command);
				return info == null ? command : info.getName();
			}

			@Override
			public void show(final String formula, final String command) {
				showFormulaGraph(command == null ? DEFAULT_FORMULA_GRAPH : command, formula);
			}

			@Override
			public void status(final String text) {
				getViewSite().getActionBars().getStatusLineManager().setMessage(text);
			}
		});
	}

	private void createActions() {
		final IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		menus = new CommandMenus(getViewSite(), "de.brarotro.ui.graph", "graphs",
				GROUP_LABELS, HIDDEN_GROUPS, HIDDEN_COMMANDS, new CommandMenus.Handler() {
					@Override
					public void run(final GetCommandsCommand.CommandInfo command) {
						showGraph(command);
					}
				});
		menus.addTo(toolBar);
		toolBar.add(new Separator());

		final Action refresh = new Action("Refresh") {
			@Override
			public void run() {
				refresh();
			}
		};
		refresh.setToolTipText("Compute the graph again (e.g. after animating or model checking)");
		toolBar.add(refresh);
		final Action preferences = new Action("Preferences...") {
			@Override
			public void run() {
				if (shown == null) {
					MessageDialog.openInformation(getSite().getShell(), "Preferences", "Choose a graph first.");
					return;
				}
				CommandPreferencesDialog.open(getSite().getShell(),
						shown.getName().replaceFirst("\\.\\.\\.$", "").replace("\u2026", ""),
						shown.getPreferences(), new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
			}
		};
		preferences.setToolTipText("Edit the ProB preferences of the current graph; OK computes it again");
		preferences.setImageDescriptor(ProbUiPlugin.getDefault().getImageRegistry().getDescriptor("IMG_PREFERENCES"));
		toolBar.add(preferences);
		stop = new Action("Stop") {
			@Override
			public void run() {
				if (runningJob == null) {
					return;
				}
				// the job's canceling() interrupts ProB, while waitFor()
				// stops GraphViz
				runningJob.cancel();
				// The job is forgotten at once, so when its run() still reaches show() the
				// runningJob check there drops the result and the Stopped message stays.
				setRunningJob(null);
				showMessage("Stopped. Choose a graph or press Refresh to compute it again.");
			}
		};
		stop.setToolTipText("Stop computing the graph: interrupts ProB, or GraphViz if ProB has finished");
		final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		stop.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_STOP));
		stop.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ELCL_STOP_DISABLED));
		stop.setEnabled(false);
		toolBar.add(stop);

		// zooming and fitting the graph through the functions of the graph
		// page
		toolBar.add(new Separator());
		toolBar.add(new Action("+") {
			{
				setToolTipText("Zoom In");
			}

			@Override
			public void run() {
				// The guard skips the call on a message page, where the page's functions do not
				// exist; 1.25 and 0.8 undo each other, since 1.25 * 0.8 = 1.
				execute("window.probZoom && probZoom(1.25);");
			}
		});
		toolBar.add(new Action("\u2212") {
			{
				setToolTipText("Zoom Out");
			}

			@Override
			public void run() {
				execute("window.probZoom && probZoom(0.8);");
			}
		});
		toolBar.add(new Action("Fit") {
			{
				setToolTipText("Fit the Graph into the View");
			}

			@Override
			public void run() {
				execute("window.probFit && probFit();");
			}
		});
		toolBar.add(new Separator());

		save = new Action("Save Graph As...") {
			@Override
			public void run() {
				saveGraph();
			}
		};
		save.setToolTipText("Save the graph as an SVG image (.svg), a PDF document (.pdf) or a GraphViz file (.dot)");
		save.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		save.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT_DISABLED));
		save.setEnabled(false);
		toolBar.add(save);
	}

	// the Save action is enabled while a graph is shown
	private void setShownGraph(final Graph graph) {
		shownGraph = graph;
		if (save != null) {
			save.setEnabled(graph != null);
		}
	}

	// saves the shown graph as an SVG image, as a PDF document or as the dot
	// source of GraphViz, according to the file name or else to the filter of
	// the file dialog; the PDF is generated with the dot program that was
	// used for the graph
	private void saveGraph() {
		final Graph graph = shownGraph;
		if (graph == null) {
			return;
		}
		final String[] extensions = { ".svg", ".pdf", ".dot" };
		final FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setText("Save Graph As");
		dialog.setFilterExtensions(new String[] { "*.svg", "*.pdf", "*.dot" });
		dialog.setFilterNames(new String[] { "SVG image (*.svg)", "PDF document (*.pdf)", "GraphViz dot file (*.dot)" });
		dialog.setFileName(fileName(graph.title) + ".svg");
		// The dialog asks before an existing file is overwritten.
		dialog.setOverwrite(true);
		String fileName = dialog.open();
		if (fileName == null) {
			return;
		}
		final String extension;
		if (fileName.toLowerCase(Locale.ROOT).endsWith(".dot")
				|| fileName.toLowerCase(Locale.ROOT).endsWith(".gv")) {
			extension = ".dot";
		} else if (fileName.toLowerCase(Locale.ROOT).endsWith(".svg")) {
			extension = ".svg";
		} else if (fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
			extension = ".pdf";
		} else {
			final int index = dialog.getFilterIndex();
			// No selected filter gives -1 and then .svg; the extension is added only here, so a
			// name ending in .gv is saved as dot source under that name.
			extension = extensions[index >= 0 && index < extensions.length ? index : 0];
			fileName = fileName + extension;
		}
		if (".pdf".equals(extension)) {
			savePdf(graph, new File(fileName));
			return;
		}
		try {
			Files.write(new File(fileName).toPath(),
					(".dot".equals(extension) ? graph.dot : graph.svg).getBytes(StandardCharsets.UTF_8));
			getViewSite().getActionBars().getStatusLineManager().setMessage("Saved the graph to " + fileName);
		} catch (final IOException e) {
			MessageDialog.openError(getSite().getShell(), "Save Graph As",
					"Could not save the graph to " + fileName + ": " + e.getMessage());
		}
	}

	// generating the PDF runs dot once more on the dot source of the graph,
	// in a job of its own so that the workbench is not frozen
	private void savePdf(final Graph graph, final File pdfFile) {
		final Job job = new Job("ProB Graph: saving " + graph.title + " as PDF") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				String error = null;
				File dotFile = null;
				try {
					dotFile = File.createTempFile("prob_graph", ".dot");
					Files.write(dotFile.toPath(), graph.dot.getBytes(StandardCharsets.UTF_8));
					// The PDF run uses only the program that produced the graph, without the DOT
					// preference or the other locations; if that program can no longer be started,
					// the save fails with "not found".
					runDot(Collections.singletonList(graph.dotProgram), graph.preferredDotType,
							graph.extraArguments, dotFile, "pdf", pdfFile, monitor);
				} catch (final GraphException e) {
					error = e.getMessage();
				} catch (final IOException e) {
					error = e.getMessage();
				} finally {
					if (dotFile != null) {
						dotFile.delete();
					}
				}
				// A cancelled PDF save ends without a status message or error dialog.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				final String message = error;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						if (message == null) {
							getViewSite().getActionBars().getStatusLineManager()
									.setMessage("Saved the graph to " + pdfFile);
						} else {
							MessageDialog.openError(getSite().getShell(), "Save Graph As",
									"Could not save the graph to " + pdfFile + ":\n" + message);
						}
					}
				});
				// OK is returned even after a failure, since the error has already been reported
				// in its own dialog.
				return Status.OK_STATUS;
			}
		};
		// A user job shows a progress dialog, because the save was started by an action.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * A file name for a graph of the given title, containing the name of the
	 * animated model when there is one. Used for the default name when saving
	 * a graph.
	 *
	 * @param title the title of the graph
	 * @return the file name without extension
	 */
	public static String fileName(final String title) {
		String name = sanitize(title);
		// Only the graph title is cut to 60 characters, after sanitizing; the model name in front
		// is kept whole.
		if (name.length() > 60) {
			name = name.substring(0, 60);
		}
		final String model = sanitize(modelName());
		if (model.isEmpty()) {
			// An empty title and no model give "graph"; a model alone gives just its name.
			return name.isEmpty() ? "graph" : name;
		}
		return name.isEmpty() ? model : model + "_" + name;
	}

	private static String sanitize(final String text) {
		// Runs of characters that are not allowed in file names, or of whitespace, become one
		// underscore, and underscores at either end are removed; e.g. "State Space: x/y" becomes
		// "State_Space_x_y".
		return text.replaceAll("[\\\\/:*?\"<>|\\s]+", "_").replaceAll("_+$", "").replaceAll("^_+", "");
	}

	private static String modelName() {
		final Animator animator = Animator.getAnimator();
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		if (animator.isMachineLoaded() && (ldp instanceof EventBAnimatorPart)) {
			return ((EventBAnimatorPart) ldp).getRoot().getComponentName();
		}
		return "";
	}

	// runs the given JavaScript statement of the graphs page, if there is a
	// page to work on
	private void execute(final String script) {
		if (browser != null && !browser.isDisposed()) {
			browser.execute(script);
		}
	}

	// the id of the current state of ProB, "root" when there is none
	private static String currentStateId(final Animator animator) {
		final State state = animator.getCurrentState();
		return state == null ? "root" : state.getId();
	}

	// lists the graphs of ProB for the current state in a job, then shows the
	// graph of the given command, if any
	private void loadCommands(final String then) {
		final Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			menus.setCommands(Collections.emptyList());
			showMessage("No model is being animated.");
			return;
		}
		final String stateId = currentStateId(animator);
		final Job job = new Job("ProB Graph: available graphs") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<GetCommandsCommand.CommandInfo> result;
				String error = null;
				try {
					result = GetCommandsCommand.getCommands(animator, GetCommandsCommand.Category.DOT, stateId);
				} catch (final ProBException e) {
					result = Collections.emptyList();
					error = failure("ProB could not list its graphs", e);
				}
				final List<GetCommandsCommand.CommandInfo> loaded = result;
				final String loadError = error;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						// The menus are set even after a failure, then with an empty list, so the
						// graphs of a previous model disappear.
						menus.setCommands(loaded);
						if (loadError != null) {
							showError(loadError);
						} else if (then != null) {
							showGraph(menus.find(then));
						} else if (shown == null && shownGraph == null && runningJob == null) {
							// nothing chosen yet: explain the view
							showMessage(
									"Choose a graph in the toolbar menus, e.g. State Space \u203a State Space.\n"
									+ "Mouse wheel: zoom, drag: move, double-click on a state: go to that state;\n"
									+ "in the hierarchy graphs: open a machine or context, or select an event or variable;\n"
									+ "in Signature Merge and State Space Expression Projection: go to a state of the node.\n"
									+ "Tab or Ctrl+Space in the formula field completes identifiers.");
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A system job does not show in the progress view; the list is loaded on every refresh.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Lists the graphs again and computes the current graph again.
	 */
	public void refresh() {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		loadCommands(shown == null ? null : shown.getCommand());
	}

	/**
	 * Shows a graph which is defined by a command and a formula, filling the
	 * formula field with the formula.
	 *
	 * @param command the command of the graph, e.g.
	 *            {@link #EXPRESSION_GRAPH} or {@link #INVARIANT_GRAPH}
	 * @param formula the formula (or predicate) of the graph
	 */
	public void showFormulaGraph(final String command, final String formula) {
		if (menus == null) {
			return;
		}
		// The field is set first, since showGraph() reads the formula from it, also after the list
		// has been reloaded.
		formulaField.setText(formula);
		final GetCommandsCommand.CommandInfo info = menus.find(command);
		if (info != null) {
			showGraph(info);
		} else {
			// A command not in the current list leads to reloading the list, after which it is
			// shown.
			loadCommands(command);
		}
	}

	/**
	 * Shows a graph which is identified by its command.
	 *
	 * @param command the command of the graph, e.g. {@link #EXPRESSION_GRAPH}
	 */
	public void showGraph(final String command) {
		if (menus == null) {
			return;
		}
		// The list is always reloaded first, so the graph is looked up among the graphs of the
		// current state.
		loadCommands(command);
	}

	private void showGraph(final GetCommandsCommand.CommandInfo command) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		if (command == null) {
			showError("This graph is not available.");
			return;
		}
		final Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			showMessage("No model is being animated.");
			return;
		}
		// shown is set before the availability and formula checks, so Preferences, Refresh and
		// Enter in the formula field also work for a graph that could not be shown.
		shown = command;
		if (!command.isAvailable()) {
			showError(command.getName() + " is not available: " + command.getUnavailableReason());
			return;
		}
		final List<PrologTerm> formulas = new ArrayList<>();
		String title = command.getName();
		if (command.getFormulaArguments() > 0) {
			final IEventBRoot model = ModelSettings.animatedModel();
			// an empty formula field gets the last formula of this graph for
			// the model
			if (formulaField.getText().trim().isEmpty() && model != null) {
				final String last = ModelSettings.lastFormula(model, ModelSettings.Kind.GRAPH, command.getCommand());
				if (last != null) {
					formulaField.setText(last);
				}
			}
			final String text = formulaField.getText().trim();
			if (text.isEmpty()) {
				showMessage(command.getName()
						+ " needs a formula: enter it above the graph and press Enter.\n"
						+ "Tab or Ctrl+Space in the formula field completes identifiers.");
				formulaField.setFocus();
				return;
			}
			try {
				formulas.add(CommandFormulas.parseFormula(animator, text));
			} catch (final ProBParseException e) {
				showError("The formula has an error: " + e.getMessage());
				formulaField.setFocus();
				return;
			}
			if (model != null) {
				// The formula is stored only after it has been parsed, so a formula with a syntax
				// error is never offered again.
				ModelSettings.setLastFormula(model, ModelSettings.Kind.GRAPH, command.getCommand(), text);
			}
			// A graph named "Foo..." with the formula x+1 gets the title "Foo for x+1".
			title = title.replaceFirst("\\.\\.\\.$", "") + " for " + text;
		}
		// The old job is cancelled, and once setRunningJob() below replaces it, show() drops its
		// result even if it finishes anyway.
		if (runningJob != null) {
			runningJob.cancel();
		}
		final String stateId = currentStateId(animator);
		// These values are computed on the UI thread, before the job starts, and handed to the
		// page through the template.
		final boolean clickable = STATE_GRAPHS.contains(command.getCommand());
		final boolean classes = CLASS_GRAPHS.contains(command.getCommand());
		final String models = MODEL_GRAPHS.contains(command.getCommand()) ? modelNamesAsJson() : "[]";
		final String shownTitle = title;
		showMessage("ProB is computing " + title + " ...\nThe red Stop button interrupts it.");
		final Job job = new Job("ProB Graph: " + title) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// once ProB has finished, the message tells that GraphViz is
				// laying out the graph, as long as this job is still running
				final Job self = this;
				final Runnable layingOut = new Runnable() {
					@Override
					public void run() {
						asyncExec(new Runnable() {
							@Override
							public void run() {
								// Checked on the UI thread, where runningJob is written, so a job
								// that was stopped or replaced in the meantime does not overwrite
								// the newer message.
								if (runningJob == self) {
									showMessage("GraphViz is laying out " + shownTitle
											+ " ...\nThe red Stop button interrupts it.");
								}
							}
						});
					}
				};
				String content;
				Graph graph = null;
				try {
					graph = computeGraph(animator, stateId, command, formulas, shownTitle, layingOut, monitor);
					content = graph.svgForHtml();
				} catch (final GraphException e) {
					content = e.getMessage();
				}
				// A stopped job ends up here with the text "Cancelled." as content; returning
				// without show() keeps that text from replacing the message that Stop has already
				// put up.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				show(this, content, graph, clickable, classes, models);
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				// Job.cancel() calls canceling() on the thread that cancels, so ProB is
				// interrupted at once and CallDotCommand returns while the job thread is blocked
				// in it.
				Animator.getAnimator().sendUserInterruptSignal();
			}
		};
		setRunningJob(job);
		job.schedule();
	}

	/**
	 * Shows a DOT graph written by the given source, laid out by GraphViz
	 * with its default engine; one can stop it like a normal graph.
	 *
	 * @param title the title of the graph
	 * @param animator the animation of the model of the graph
	 * @param source the generator of the DOT graph
	 */
	public void showDotGraph(final String title, final Animator animator, final DotSource source) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		if (runningJob != null) {
			runningJob.cancel();
		}
		// Without a command, Refresh only lists the graphs again, and Preferences asks to choose a
		// graph.
		shown = null;
		setShownGraph(null);
		showMessage("ProB is computing " + title + " ...\nThe red Stop button interrupts it.");
		final Job job = new Job("ProB Graph: " + title) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				Graph graph = null;
				File dotFile = null;
				File svgFile = null;
				String content;
				try {
					dotFile = File.createTempFile("prob_graph", ".dot");
					svgFile = File.createTempFile("prob_graph", ".svg");
					try {
						source.writeDot(dotFile);
					} catch (final ProBException e) {
						throw new GraphException(failure("ProB could not compute " + title, e));
					}
					// Returning inside the try still runs the finally block, so the temp files are
					// deleted on cancel too.
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// A null engine adds no -K, so GraphViz uses its default layout engine.
					final String dotProgram = runDot(animator, null, Collections.<String>emptyList(),
							dotFile, "svg", svgFile, monitor);
					graph = new Graph(title,
							new String(Files.readAllBytes(dotFile.toPath()), StandardCharsets.UTF_8),
							new String(Files.readAllBytes(svgFile.toPath()), StandardCharsets.UTF_8),
							dotProgram, null, Collections.<String>emptyList());
					content = graph.svgForHtml();
				} catch (final GraphException e) {
					content = e.getMessage();
				} catch (final IOException e) {
					content = "Could not create the graph: " + e.getMessage();
				} finally {
					if (dotFile != null) {
						dotFile.delete();
					}
					if (svgFile != null) {
						svgFile.delete();
					}
				}
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				show(this, content, graph, false, false, "[]");
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				animator.sendUserInterruptSignal();
			}
		};
		setRunningJob(job);
		job.schedule();
	}

	// the Stop action is enabled while a job is running
	private void setRunningJob(final Job job) {
		runningJob = job;
		if (stop != null) {
			stop.setEnabled(job != null);
		}
	}

	// runs on the UI thread, as long as the browser is still there
	private void asyncExec(final Runnable runnable) {
		final Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (browser != null && !browser.isDisposed()) {
					runnable.run();
				}
			}
		});
	}

	private static String failure(final String what, final ProBException e) {
		// The cast to Object lets the instanceof compile regardless of how the two exception
		// classes are related.
		return ((Object) e) instanceof PrologException ? what + ". ProB reported:\n\n" + e.getMessage()
				: what + ": " + e.getMessage();
	}

	private static final class GraphException extends Exception {
		private static final long serialVersionUID = 1L;

		GraphException(final String message) {
			super(message);
		}
	}

	// a finished graph, with its dot source and SVG for saving them in a
	// file, and the dot program, layout engine and arguments for computing a
	// PDF from the dot source
	private static final class Graph {
		final String title;
		final String dot;
		final String svg;
		final String dotProgram;
		final String preferredDotType;
		final List<String> extraArguments;

		Graph(final String title, final String dot, final String svg, final String dotProgram,
				final String preferredDotType, final List<String> extraArguments) {
			this.title = title;
			this.dot = dot;
			this.svg = svg;
			this.dotProgram = dotProgram;
			this.preferredDotType = preferredDotType;
			this.extraArguments = extraArguments;
		}

		// the svg file of GraphViz starts with an <?xml?> and a <!DOCTYPE>
		// tag, which are dropped before putting it into the page
		String svgForHtml() {
			// Everything before the first "<svg" is dropped; text without it is returned
			// unchanged.
			final int start = svg.indexOf("<svg");
			return start < 0 ? svg : svg.substring(start);
		}
	}

	// ProB writes the dot code into a file, which gets turned into an SVG by
	// the dot program; runDot() waits in a loop, since calling
	// Process.waitFor() would not notice cancelling a job
	private static Graph computeGraph(final Animator animator, final String stateId,
			final GetCommandsCommand.CommandInfo command, final List<PrologTerm> formulas, final String title,
			final Runnable layingOut, final IProgressMonitor monitor) throws GraphException {
		File dotFile = null;
		File svgFile = null;
		try {
			dotFile = File.createTempFile("prob_graph", ".dot");
			svgFile = File.createTempFile("prob_graph", ".svg");
			try {
				CallDotCommand.writeDot(animator, stateId, command.getCommand(), formulas, dotFile);
			} catch (final ProBException e) {
				throw new GraphException(failure("ProB could not compute " + command.getName(), e));
			}
			if (monitor.isCanceled()) {
				// The caller checks the monitor again, so this text is never shown.
				throw new GraphException("Cancelled.");
			}
			// This is called only after ProB has written the dot file, so the message switches
			// from ProB to GraphViz at the right moment.
			layingOut.run();
			final String dotProgram = runDot(animator, command.getPreferredDotType(), command.getExtraArguments(),
					dotFile, "svg", svgFile, monitor);
			// The files are read before the finally block deletes them; a Graph keeps their
			// contents as strings.
			return new Graph(title, new String(Files.readAllBytes(dotFile.toPath()), StandardCharsets.UTF_8),
					new String(Files.readAllBytes(svgFile.toPath()), StandardCharsets.UTF_8), dotProgram,
					command.getPreferredDotType(), command.getExtraArguments());
		} catch (final IOException e) {
			throw new GraphException("Could not create the graph: " + e.getMessage());
		} finally {
			if (dotFile != null) {
				dotFile.delete();
			}
			if (svgFile != null) {
				svgFile.delete();
			}
		}
	}

	// the dot program of ProB's DOT preference first, followed by the usual
	// install locations
	private static String runDot(final Animator animator, final String preferredDotType,
			final List<String> extraArguments, final File dotFile, final String format, final File outputFile,
			final IProgressMonitor monitor) throws GraphException {
		final List<String> candidates = new ArrayList<>();
		try {
			// The preference is asked from ProB for every graph, so a changed DOT path takes
			// effect without reopening the view.
			final String preference = GetCurrentPreferencesCommand.getCurrentPreferences(animator).get(DOT_PREFERENCE);
			if (preference != null && !preference.trim().isEmpty()) {
				candidates.add(preference.trim());
			}
		} catch (final ProBException e) {
			// without the preference, the default locations below still help
		}
		for (final String location : DOT_LOCATIONS) {
			// A DOT preference equal to one of the default locations is tried only once, in first
			// place.
			if (!candidates.contains(location)) {
				candidates.add(location);
			}
		}
		return runDot(candidates, preferredDotType, extraArguments, dotFile, format, outputFile, monitor);
	}

	// tries the candidates in order until one can be started; the preferred
	// layout engine of the graph is passed to GraphViz as -K
	private static String runDot(final List<String> candidates, final String preferredDotType,
			final List<String> extraArguments, final File dotFile, final String format, final File outputFile,
			final IProgressMonitor monitor) throws GraphException {
		for (final String dot : candidates) {
			final List<String> arguments = new ArrayList<>();
			arguments.add(dot);
			if (preferredDotType != null) {
				arguments.add("-K" + preferredDotType);
			}
			arguments.addAll(extraArguments);
			// The argument order is the program, -K, the graph's extra arguments, then -T, -o and
			// the input; e.g. dot -Kneato -Tsvg -o /tmp/a.svg /tmp/a.dot.
			arguments.addAll(Arrays.asList("-T" + format, "-o", outputFile.getAbsolutePath(), dotFile.getAbsolutePath()));
			Process process;
			try {
				// The error output is merged into the normal output, so the message of a failed
				// run contains what dot printed on stderr.
				process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
			} catch (final IOException e) {
				// the program was not found, try the next candidate
				continue;
			}
			final String output = waitFor(process, monitor);
			// waitFor() returns only once the process has ended, so exitValue() does not throw
			// here.
			if (process.exitValue() != 0) {
				throw new GraphException(
						"GraphViz (" + dot + ") failed with exit code " + process.exitValue() + ":\n" + output);
			}
			return dot;
		}
		throw new GraphException("GraphViz's dot program was not found. Please install GraphViz (https://graphviz.org) or set "
				+ "the path of dot in ProB's preference " + DOT_PREFERENCE + " (advanced preferences).\nTried: "
				+ String.join(", ", candidates));
	}

	private static String waitFor(final Process process, final IProgressMonitor monitor) throws GraphException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		// reading the output, so that a lot of error messages do not block
		// dot by filling the output buffer of the pipe
		final Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = process.getInputStream()) {
					final byte[] buffer = new byte[4096];
					int n;
					// read() returns -1 at the end of the stream; with a 4096-byte buffer it never
					// returns 0, so the loop ends only at the end of the stream or on an error.
					while ((n = in.read(buffer)) > 0) {
						output.write(buffer, 0, n);
					}
				} catch (final IOException e) {
					// destroying the process makes the stream end, no message
				}
			}
		}, "ProB Graph: dot output");
		// A daemon thread cannot keep the JVM running if dot's stream never ends.
		reader.setDaemon(true);
		reader.start();
		final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(DOT_TIMEOUT_SECONDS);
		try {
			do {
				// Polling every 200 ms instead of a plain waitFor() lets a cancelled job stop dot
				// within about 200 ms; with 120 seconds this makes at most about 600 rounds.
				if (process.waitFor(200, TimeUnit.MILLISECONDS)) {
					// The reader gets up to one second to copy what dot wrote last; if it needs
					// longer, the returned text may be cut short.
					reader.join(1000);
					return new String(output.toByteArray(), StandardCharsets.UTF_8);
				}
				if (monitor.isCanceled()) {
					process.destroyForcibly();
					throw new GraphException("Cancelled.");
				}
			} while (System.currentTimeMillis() <= deadline);
			process.destroyForcibly();
			throw new GraphException("GraphViz did not finish within " + DOT_TIMEOUT_SECONDS
					+ " seconds; the graph is probably too large. Try State Space \u203a Signature Merge "
					+ "or State Space (Fast) instead.");
		} catch (final InterruptedException e) {
			process.destroyForcibly();
			// The interrupt flag is set again so that the job's thread still sees it after the
			// exception.
			Thread.currentThread().interrupt();
			throw new GraphException("Interrupted.");
		}
	}

	private void show(final Job job, final String content, final Graph graph,
			final boolean statesClickable, final boolean classesClickable, final String models) {
		final Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (browser == null || browser.isDisposed()) {
					return;
				}
				// only the job which is still running may show its result
				if (runningJob != job) {
					return;
				}
				// Clearing the job here disables Stop as soon as the result is on the page, before
				// the browser has rendered it.
				setRunningJob(null);
				if (graph != null) {
					// %CONTENT% is replaced last, so that a placeholder such as %MODELS% that
					// happens to occur in the SVG text is left as it is instead of being replaced.
					browser.setText(template.replace("%CLICKABLE%", Boolean.toString(statesClickable))
							.replace("%CLASSES%", Boolean.toString(classesClickable))
							.replace("%MODELS%", models).replace("%CONTENT%", content));
					setShownGraph(graph);
				} else {
					showError(content);
				}
			}
		});
	}

	// the names of the machines and contexts of the animated project as a
	// JSON array for the hierarchy graphs, escaped for a script in the page
	private static String modelNamesAsJson() {
		final StringBuilder json = new StringBuilder("[");
		for (final IEventBRoot model : projectModels()) {
			// A comma goes before every name but the first: the builder holds only "[" until the
			// first name is appended.
			if (json.length() > 1) {
				json.append(',');
			}
			json.append('"');
			for (final char c : model.getComponentName().toCharArray()) {
				if (c == '"' || c == '\\' || c == '<' || c == '>' || c < 0x20) {
					json.append(String.format("\\u%04x", Integer.valueOf(c)));
				} else {
					json.append(c);
				}
			}
			json.append('"');
		}
		return json.append(']').toString();
	}

	// the machines and contexts of the project of the animated model
	private static List<IEventBRoot> projectModels() {
		final List<IEventBRoot> models = new ArrayList<>();
		final Animator animator = Animator.getAnimator();
		final LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		if (animator.isMachineLoaded() && (ldp instanceof EventBAnimatorPart)) {
			final IRodinProject project = ((EventBAnimatorPart) ldp).getRoot().getRodinProject();
			try {
				models.addAll(Arrays.asList(project.getRootElementsOfType(IMachineRoot.ELEMENT_TYPE)));
				models.addAll(Arrays.asList(project.getRootElementsOfType(IContextRoot.ELEMENT_TYPE)));
			} catch (final RodinDBException e) {
				// a broken project, without files there is nothing to open
			}
			return models;
		}
		return models;
	}

	// opens the machine (or context) of the given name in the editor, and
	// selects the given event or identifier there
	private void openModel(final String name, final String event, final boolean identifier) {
		// Opening the editor is deferred until the call from the page has returned.
		browser.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (final IEventBRoot model : projectModels()) {
					if (!model.getComponentName().equals(name)) {
						continue;
					}
					final IResource resource = model.getRodinFile().getResource();
					if (resource instanceof IFile && resource.exists()) {
						try {
							final IEditorPart editor = IDE.openEditor(getSite().getPage(),
									(IFile) resource, true);
							if (editor != null && event != null && identifier) {
								// a clicked variable or other identifier
								EditorNavigation.selectIdentifier(editor, model, event);
							} else if (editor != null && event != null && model instanceof IMachineRoot) {
								// a clicked event of a machine
								EditorNavigation.selectEvent(editor, (IMachineRoot) model, event);
							}
						} catch (final PartInitException e) {
							MessageDialog.openError(getSite().getShell(), "ProB Graph",
									"Could not open " + name + ": " + e.getMessage());
						}
						// Only the first model with the given name is opened.
						return;
					}
				}
			}
		});
	}

	private void gotoState(final String stateId) {
		final Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			return;
		}
		browser.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				LoadShortestTraceHandler.loadShortestTraceTo(animator, stateId);
				// the graph of the current state changed, so compute it again
				if (shown != null && CURRENT_STATE_GRAPH.equals(shown.getCommand())) {
					refresh();
				}
			}
		});
	}

	// a clicked node of an equivalence class graph: the states of the class
	// are asked for in a job; a single state is gone to directly, several
	// are offered in a menu
	private void gotoClass(final String classId, final String example) {
		final Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			return;
		}
		final long id;
		try {
			// A node id that is not a number is ignored.
			id = Long.parseLong(classId);
		} catch (final NumberFormatException e) {
			return;
		}
		final Job job = new Job("ProB Graph: states of a node") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<String> states;
				int total;
				try {
					final GetEquivalenceClassStatesCommand command = Animator.callQuietly(
							new Animator.ProBCall<GetEquivalenceClassStatesCommand>() {
								@Override
								public GetEquivalenceClassStatesCommand call() throws ProBException {
									final GetEquivalenceClassStatesCommand c = new GetEquivalenceClassStatesCommand(
											id, CLASS_MENU_STATES);
									animator.execute(c);
									return c;
								}
							});
					states = command.getStates();
					total = command.getTotal();
				} catch (final ProBException e) {
					states = Collections.emptyList();
					total = 0;
				}
				// an example state of the node that is not among the states
				// found is gone to instead
				if (example != null && !states.contains(example)) {
					states = Collections.singletonList(example);
					total = 1;
				}
				final List<String> found = states;
				final int all = total;
				asyncExec(new Runnable() {
					@Override
					public void run() {
						// One state is gone to directly; an empty list does nothing.
						if (found.size() == 1) {
							gotoState(found.get(0));
						} else if (!found.isEmpty()) {
							showClassMenu(found, all, currentStateId(animator));
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	private void showClassMenu(final List<String> states, final int total, final String current) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		// Only one state menu exists at a time; a new click replaces the old menu.
		if (classMenu != null && !classMenu.isDisposed()) {
			classMenu.dispose();
		}
		classMenu = new Menu(browser);
		final MenuItem header = new MenuItem(classMenu, SWT.NONE);
		header.setText("Go to one of the " + total + " states of this node:");
		header.setEnabled(false);
		new MenuItem(classMenu, SWT.SEPARATOR);
		for (final String state : states) {
			final MenuItem item = new MenuItem(classMenu, SWT.NONE);
			item.setText("State " + state + (state.equals(current) ? " (current state)" : ""));
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					gotoState(state);
				}
			});
		}
		// E.g. 45 states in the node with 30 listed shows "... and 15 more states".
		if (total > states.size()) {
			final MenuItem more = new MenuItem(classMenu, SWT.NONE);
			more.setText("... and " + (total - states.size()) + " more states");
			more.setEnabled(false);
		}
		classMenu.setLocation(browser.getDisplay().getCursorLocation());
		classMenu.setVisible(true);
	}

	private void showMessage(final String message) {
		setHtml("<div id=\"message\">" + escape(message) + "</div>");
	}

	private void showError(final String message) {
		setHtml("<div id=\"message\" class=\"error\">" + escape(message) + "</div>");
	}

	private void setHtml(final String content) {
		// The graph is forgotten even when the browser is gone, so Save is enabled only while a
		// graph is on the page.
		setShownGraph(null);
		if (browser == null || browser.isDisposed()) {
			return;
		}
		browser.setText(HTML_TEMPLATE.replace("%CONTENT%", content));
	}

	private static String escape(final String text) {
		// Quotes are not escaped because the text is placed inside an element, never inside an
		// attribute.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String loadTemplate() {
		try (InputStream in = GraphViewPart.class.getResourceAsStream("graph.html")) {
			if (in != null) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (final IOException e) {
			// the fallback below keeps the view usable
		}
		// The fallback keeps all four placeholders, so the replacements in show() still apply.
		return "<html><body>%CONTENT%<script>var x=%CLICKABLE%, c=%CLASSES%, m=%MODELS%;</script></body></html>";
	}

	// a model was loaded or unloaded: stop the running graph and list the
	// graphs again
	public void reset() {
		final Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (browser == null || browser.isDisposed()) {
					return;
				}
				if (runningJob != null) {
					runningJob.cancel();
				}
				setRunningJob(null);
				// Clearing shown means that loadCommands(null) shows no graph again, only the help
				// text.
				shown = null;
				loadCommands(null);
			}
		});
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		// which graphs are available depends on the current state
		menus.updateForCurrentState(GetCommandsCommand.Category.DOT);
	}

	@Override
	public void setFocus() {
		if (browser != null && !browser.isDisposed()) {
			browser.setFocus();
		}
	}

	@Override
	public void dispose() {
		StaticListenerRegistry.unregisterListener((ILifecycleListener) this);
		StaticListenerRegistry.unregisterListener((IAnimationListener) this);
		if (menus != null) {
			menus.dispose();
		}
		if (classMenu != null && !classMenu.isDisposed()) {
			classMenu.dispose();
		}
		// A job that finishes after this point finds the browser disposed in asyncExec() and shows
		// nothing.
		if (runningJob != null) {
			runningJob.cancel();
		}
		super.dispose();
	}

	// the page for messages
	private static final String HTML_TEMPLATE = "<!DOCTYPE html><html><head>"
			+ "<meta charset=\"UTF-8\">"
			+ "<style>body { margin: 0; background: #ffffff; font-family: sans-serif; }"
			+ "#message { padding: 12px; color: #555555; white-space: pre-wrap; }"
			+ "#message.error { color: #b00000; }</style></head>"
			+ "<body>%CONTENT%</body></html>";
}
