package de.brarotro.ui.stateview;

import de.brarotro.core.Animator;
import de.brarotro.core.command.EvaluationGetValuesCommand;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.stateview.statetree.StateDependendElement;
import de.brarotro.ui.stateview.statetree.StateTreeExpression;
import de.brarotro.ui.stateview.statetree.StateTreeVariable;
import de.brarotro.ui.stateview.statetree.StaticStateElement;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a dialog that displays the complete value of the selected state-view
 * element. In addition it shows the same value in the previous state. The
 * value may be rendered as a single line (in the Rodin keyboard font) or
 * nested in a pretty-printed, indented structure.
 */
public class ShowFullValueHandler extends AbstractHandler {

	private static final String RODIN_FONT_KEY = "org.rodinp.keyboard.textFont";

	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);

		// getActiveMenuSelection works for context menus, getCurrentSelection
		// for selection commands
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null) {
			selection = HandlerUtil.getCurrentSelection(event);
		}

		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		Object selected = ((IStructuredSelection) selection).getFirstElement();
		if (!(selected instanceof StaticStateElement)) {
			return null;
		}
		StaticStateElement element = (StaticStateElement) selected;

		Animator animator = Animator.getAnimator();
		State currentState = animator.getCurrentState();
		if (currentState == null) {
			MessageDialog.openInformation(shell, "ProB",
					"There is no current state.");
			return null;
		}
		// Offset -1 in the history; null means no previous state, which disables the Previous
		// radio button.
		State previousState = animator.getHistory().getState(-1);

		final String currentValue;
		final String previousValue;
		try {
			currentValue = getFullValue(element, currentState);
			// Both values are fetched before the dialog opens, so switching between them later
			// needs no further evaluation.
			previousValue = previousState == null ? null : getFullValue(
					element, previousState);
		} catch (ProBException e) {
			e.notifyUserOnce();
			return null;
		}

		new FullValueDialog(shell, element.getLabel(), currentValue,
				previousState != null, previousValue).open();
		return null;
	}

	/**
	 * Computes the complete (non-truncated) value of a state-view element in
	 * the given state, or {@code null} if the element has no value there.
	 */
	private static String getFullValue(final StaticStateElement element,
			final State state) throws ProBException {
		// Expressions are evaluated again to get the untruncated text; an inactive result counts
		// as no value.
		if (element instanceof StateTreeExpression) {
			StateTreeExpression expression = (StateTreeExpression) element;
			// ask ProB for the full, untruncated value
			EvaluationGetValuesCommand.EvaluationResult result = EvaluationGetValuesCommand
					.getFullValue(state, expression.getStaticElement());
			return result != null && result.isActive() ? result.getText()
					: null;
		} else if (element instanceof StateTreeVariable) {
			StateDependendElement value = element.getValue(state);
			return value == null ? null : value.getValue();
		}
		// Any other element kind has no value.
		return null;
	}

	/**
	 * The dialog showing the value. It contains two rows of radio buttons: one
	 * selects whether the value of the current or of the previous state is
	 * shown (the latter only if a previous state exists), the other selects
	 * whether the value is rendered in one line or nested over several lines.
	 */
	static class FullValueDialog extends Dialog {
		private final String label;
		private final String value;
		private final boolean hasPrevious;
		private final String previousValue;

		private Text text;
		private Button previousButton;
		Button nestedButton;

		FullValueDialog(final Shell parent, final String label,
				final String value, final boolean hasPrevious,
				final String previousValue) {
			super(parent);
			this.label = label;
			this.value = value;
			this.hasPrevious = hasPrevious;
			this.previousValue = previousValue;
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void configureShell(final Shell shell) {
			super.configureShell(shell);
			shell.setText("Value of " + label);
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);

			SelectionAdapter selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Radio buttons fire both when selected and when deselected; only the newly
					// selected one updates, so each switch redraws once.
					if (((Button) e.widget).getSelection()) {
						updateText();
					}
				}
			};

			// the row to select the state to display the value of
			Composite stateRow = createRadioRow(area, "State:");
			Button currentButton = createRadio(stateRow, "Current",
					selectionListener);
			// Current state and one-line layout are the defaults, matching what the first
			// updateText shows.
			currentButton.setSelection(true);
			previousButton = createRadio(stateRow, previousLabel(),
					selectionListener);
			// offer the previous state only if there is one ...
			previousButton.setEnabled(hasPrevious);

			// the row to select how the value is rendered
			Composite layoutRow = createRadioRow(area, "Layout:");
			createRadio(layoutRow, "One line", selectionListener)
					.setSelection(true);
			nestedButton = createRadio(layoutRow, "Nested", selectionListener);

			// the (read only) text with the value
			text = new Text(area, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP
					| SWT.V_SCROLL | SWT.BORDER);
			text.setFont(JFaceResources.getFontRegistry().get(RODIN_FONT_KEY));
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.widthHint = 600;
			layoutData.heightHint = 300;
			text.setLayoutData(layoutData);
			// the number of characters per line of the text widget depends on
			// its size (and the font), so the nested layout has to be
			// re-computed whenever the widget is resized
			text.addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(final ControlEvent e) {
					if (nestedButton.getSelection()) {
						updateText();
					}
				}
			});

			// If the text has no size yet, the nested layout falls back to the 600 pixel width
			// hint.
			updateText();
			return area;
		}

		private String previousLabel() {
			if (!hasPrevious) {
				return "Previous (none)";
			}
			// Compares the already fetched values, so two null values also count as unchanged.
			return equal(value, previousValue) ? "Previous (unchanged)"
					: "Previous";
		}

		private static boolean equal(final String string1,
				final String string2) {
			return string1 == null ? string2 == null : string1
					.equals(string2);
		}

		private static Composite createRadioRow(final Composite parent,
				final String labelText) {
			Composite row = new Composite(parent, SWT.NONE);
			RowLayout layout = new RowLayout(SWT.HORIZONTAL);
			layout.center = true;
			layout.marginLeft = 0;
			row.setLayout(layout);
			new Label(row, SWT.NONE).setText(labelText);
			return row;
		}

		private static Button createRadio(final Composite row,
				final String labelText, final SelectionAdapter listener) {
			Button button = new Button(row, SWT.RADIO);
			button.setText(labelText);
			button.addSelectionListener(listener);
			return button;
		}

		/**
		 * Shows the value of the selected state in the selected layout.
		 */
		final void updateText() {
			// Only the previous button decides; whenever it is not selected the current value is
			// shown.
			boolean showPrevious = previousButton.getSelection();
			String shown = showPrevious ? previousValue : value;
			String content;
			// A missing value shows a placeholder in either layout.
			if (shown == null) {
				content = showPrevious ? "(no value in the previous state)"
						: "(no value in the current state)";
			} else if (nestedButton.getSelection()) {
				content = ValuePrettyPrinter.prettyPrint(shown,
						charactersPerLine());
			} else {
				content = shown;
			}
			text.setText(content);
		}

		/**
		 * The number of (average width) characters of the font of the text
		 * widget which fit into one line.
		 */
		private int charactersPerLine() {
			// The GC is only needed for the font metrics and is disposed even if measuring fails.
			GC gc = new GC(text);
			double charWidth;
			try {
				charWidth = gc.getFontMetrics().getAverageCharacterWidth();
			} finally {
				gc.dispose();
			}
			// Characters per line are width divided by average character width, minus 4, but at
			// least 20. Example: 600 pixels at 7.5 pixels per character gives 80 - 4 = 76.
			int width = text.getClientArea().width;
			// Before the first layout the client area can be empty; the width hint is used
			// instead.
			if (width <= 0) {
				width = 600 /* widthHint */;
			}
			// account for the margins of the text widget
			return Math.max(20, (int) (width / Math.max(1d, charWidth)) - 4);
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			// Only a Close button is offered, since the dialog changes nothing.
			createButton(parent, IDialogConstants.CLOSE_ID,
					IDialogConstants.CLOSE_LABEL, true);
		}

		@Override
		protected void buttonPressed(final int buttonId) {
			// Close closes directly; other ids keep the default Dialog handling.
			if (buttonId == IDialogConstants.CLOSE_ID) {
				close();
			} else {
				super.buttonPressed(buttonId);
			}
		}
	}

}
