/*
 * Shows a table of the Event-B model's constants, variables and user formulas with their values in
 * the current and the previous state, under a label that describes the current state. The view
 * registers with the static listener registry once its controls exist and leaves it on dispose.
 * Animator events are passed to the UI thread, where update rebuilds the rows. User formulas live
 * in one static list shared by all open state views, and every animator reset empties it.
 */
package de.brarotro.ui.stateview;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import de.brarotro.core.Animator;
import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.command.EvaluationInsertFormulaCommand;
import de.brarotro.core.domainobjects.EvaluationElement;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.parserbase.ProBParseException;
import de.brarotro.parserbase.ProBParserBaseAdapter;
import de.brarotro.ui.StaticListenerRegistry;
import de.brarotro.ui.eventb.StartAnimationHandler;
import de.brarotro.ui.stateview.statetree.StateDependendElement;
import de.brarotro.ui.stateview.statetree.StateTreeExpression;
import de.brarotro.ui.stateview.statetree.StateTreeVariable;
import de.brarotro.ui.stateview.statetree.StaticStateElement;

/**
 * The values of the constants, variables and user formulas in the current state and in the
 * previous one; values that changed are coloured.
 */
public class StateViewPart extends ViewPart implements IAnimationListener, ILifecycleListener {
	public static final String VIEW_ID = "de.brarotro.ui.StateView";

	/** The formulas the user added, for every state view. */
	private static final List<EvaluationElement> USER_FORMULAS = new CopyOnWriteArrayList<>();

	private final StateLabelProvider labels = new StateLabelProvider();
	private LabelViewer stateLabel;
	private Text formulaField;
	private TableViewer viewer;

	public static boolean isUserFormula(final EvaluationElement element) {
		return USER_FORMULAS.contains(element);
	}

	/**
	 * Loads the animated model again, from its current file. False when no model is animated.
	 */
	public static boolean reloadModel() {
		// Returns true once an Event-B model is found, even when loading it again fails; that
		// failure is shown to the user instead.
		final Object part = Animator.getAnimator().getLanguageDependendPart();
		if (!(part instanceof EventBAnimatorPart)) {
			return false;
		}
		try {
			StartAnimationHandler.startAnimation(((EventBAnimatorPart) part).getRoot());
		} catch (ProBException e) {
			e.notifyUserOnce();
		}
		return true;
	}

	@Override
	public void createPartControl(final Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		stateLabel = new LabelViewer(parent, SWT.NONE);
		stateLabel.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The label's input is the State itself, handed through unchanged; it is null when nothing
		// is animated.
		stateLabel.setContentProvider(new LabelViewer.ISimpleContentProvider() {
			@Override
			public Object convert(final Object content) {
				return content;
			}
		});
		stateLabel.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(final Object element) {
				return describe((State) element);
			}
		});
		formulaField = new Text(parent, SWT.BORDER | SWT.SINGLE);
		formulaField.setMessage("Add a formula: type it and press Enter");
		formulaField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Pressing Enter in the field adds its trimmed text as a formula.
		formulaField.addListener(SWT.DefaultSelection, e -> addUserFormula(formulaField.getText().trim()));

		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Rows are StaticStateElement objects, so every column casts its element to that type.
		column("Name", 160, new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return ((StaticStateElement) element).getLabel();
			}
		});
		// Offset 0 is the current state, and -1 is the one before it in the history.
		column("Value", 220, valueColumn(0));
		column("Previous value", 220, valueColumn(-1));

		final MenuManager menu = new MenuManager();
		// The additions group, together with the menu and selection provider registered on the
		// site, lets menu contributions add entries to the table's context menu.
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		getSite().setSelectionProvider(viewer);

		// Listening starts only once the controls exist, and the first update fills the table for
		// a model that may already be animated.
		StaticListenerRegistry.registerListener((IAnimationListener) this);
		StaticListenerRegistry.registerListener((ILifecycleListener) this);
		update();
	}

	private void column(final String title, final int width, final ColumnLabelProvider provider) {
		final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
	}

	/** The value in the state at the offset from the current one, coloured by the label provider. */
	private ColumnLabelProvider valueColumn(final int offset) {
		return new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				final String text = labels.getText(state(offset), (StaticStateElement) element);
				return text == null ? "" : text;
			}

			@Override
			public Color getForeground(final Object element) {
				final StaticStateElement e = (StaticStateElement) element;
				final State state = state(offset);
				// In the Previous value column, with offset -1, this compares the previous state
				// with the state before it.
				final State before = state(offset - 1);
				final StateDependendElement now = state == null ? null : e.getValue(state);
				final StateDependendElement then = before == null ? null : e.getValue(before);
				// A row counts as changed only when both states give a value and the two value
				// texts differ.
				final boolean changed = now != null && then != null && !Objects.equals(now.getValue(), then.getValue());
				return labels.getForeground(state, changed, e);
			}
		};
	}

	private static State state(final int offset) {
		final Animator animator = Animator.getAnimator();
		// Without a history every offset gives null, and the label then shows the hint to start an
		// animation.
		return animator.getHistory() == null ? null : animator.getHistory().getState(offset);
	}

	private static String describe(final State state) {
		if (state == null) {
			return "No model is animated: start the animation of a machine or context.";
		}
		// A non-null state is taken to belong to an Event-B model; with any other language part
		// this cast would fail.
		final String model = ((EventBAnimatorPart) Animator.getAnimator().getLanguageDependendPart()).getRoot()
				.getComponentName();
		// An uninitialised state shows no invariant status. Its state-based errors follow after a
		// colon, joined by semicolons.
		return model + ", state " + state.getId() + (!state.isInitialized() ? " (not initialised)"
				: state.isInvariantViolated() ? " (invariant violated)" : " (invariant ok)")
				+ (state.hasStateBasedErrors() ? ": " + String.join("; ", state.getStateBasedErrors()) : "");
	}

	private void addUserFormula(final String text) {
		// Empty input or no loaded machine adds nothing and leaves the field unchanged.
		if (text.isEmpty() || !Animator.getAnimator().isMachineLoaded()) {
			return;
		}
		final ProBParserBaseAdapter parser = new ProBParserBaseAdapter(Animator.getAnimator()
				.getLanguageDependendPart());
		try {
			EvaluationElement element;
			// The text is parsed as a predicate first and as an expression only when that fails,
			// so text that both accept becomes a predicate.
			try {
				element = EvaluationInsertFormulaCommand.insertFormula(parser.parsePredicate(text, false));
			} catch (ProBParseException e) {
				element = EvaluationInsertFormulaCommand.insertFormula(parser.parseExpression(text, false));
			}
			USER_FORMULAS.add(element);
			formulaField.setText("");
			setContentDescription("");
			update();
		} catch (ProBParseException e) {
			// The error shown is the one from the expression parse, the last one tried, and the
			// text stays in the field for editing.
			setContentDescription("Could not parse " + text + ": " + e.getMessage());
		}
	}

	public void removeUserFormula(final EvaluationElement element) {
		USER_FORMULAS.remove(element);
		update();
	}

	private void update() {
		// update also runs later through asyncExec, which may come after the view was closed.
		if (viewer == null || viewer.getControl().isDisposed()) {
			return;
		}
		final Animator animator = Animator.getAnimator();
		final List<StaticStateElement> rows = new ArrayList<>();
		// With any other language part, or none, the table is emptied.
		final EventBAnimatorPart model = animator.getLanguageDependendPart() instanceof EventBAnimatorPart
				? (EventBAnimatorPart) animator.getLanguageDependendPart() : null;
		if (model != null) {
			// Rows are ordered as constants, then variables, then user formulas, and new row
			// objects are built on every update.
			for (String constant : model.constants.keySet()) {
				rows.add(new StateTreeVariable(constant));
			}
			for (String variable : model.variables) {
				rows.add(new StateTreeVariable(variable));
			}
			for (EvaluationElement formula : USER_FORMULAS) {
				rows.add(new StateTreeExpression(formula));
			}
		}
		viewer.setInput(rows);
		stateLabel.setInput(state(0));
	}

	private void updateLater() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (!display.isDisposed()) {
			// asyncExec runs update on the UI thread, whatever thread the event came on, and
			// returns without waiting.
			display.asyncExec(this::update);
		}
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		updateLater();
	}

	@Override
	public void reset() {
		// Because the list is shared, a reset drops the formulas of every open state view.
		USER_FORMULAS.clear();
		updateLater();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Leaving the registry stops events from queueing updates for a disposed view.
		StaticListenerRegistry.unregisterListener((IAnimationListener) this);
		StaticListenerRegistry.unregisterListener((ILifecycleListener) this);
		super.dispose();
	}
}
