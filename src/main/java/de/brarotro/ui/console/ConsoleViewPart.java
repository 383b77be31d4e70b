/*
 * Provides an interactive console view: the user types formulas or colon commands into a
 * multi-line input, and the results are appended to a read-only, colour-styled output above it. On
 * Enter, submit handles history and the local commands (clear, close, table, graph, help) on the
 * UI thread; any other input goes to evaluate. evaluate runs ConsoleEvaluator in a background Job
 * and posts the result back through asyncExecIfAlive. The runningJob field links these steps:
 * while it is set, new submissions are refused, the input is disabled and the Cancel button is
 * enabled. Font size, math-symbol translation and solve-time display are stored in the plug-in's
 * dialog settings. applyFontSize rebuilds the fonts and the layout whenever the size changes.
 */
package de.brarotro.ui.console;

import de.brarotro.core.Animator;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.PrologException;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.core.domainobjects.MachineDescription;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.DetachedViews;
import de.brarotro.ui.ProbUiPlugin;
import de.brarotro.ui.StaticListenerRegistry;
import de.brarotro.ui.graph.GraphViewPart;
import de.brarotro.ui.table.TableViewPart;
import de.brarotro.unicode.UnicodeTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.rodinp.keyboard.ui.RodinKeyboardUIPlugin;

/**
 * Registered with StaticListenerRegistry in createPartControl and unregistered in dispose; reset
 * is the callback through which it learns that a new model was loaded.
 */
public class ConsoleViewPart extends ViewPart implements ILifecycleListener {
	public static final String VIEW_ID = "de.brarotro.ui.ConsoleView";

	/**
	 * Put in front of each echoed input in the output; the prompt label shows it trimmed, without
	 * the trailing space.
	 */
	private static final String PROMPT = "> ";

	/**
	 * Key looked up in the JFace font registry; when it is absent, getConsoleFont falls back to
	 * the JFace text font.
	 */
	private static final String RODIN_FONT_KEY = "org.rodinp.keyboard.ui.textFont";

	private static final String MATH_FONT_NAME = "Brave Sans Mono";

	/**
	 * Lower bound, inclusive, of the characters that append and restyleMathSymbols draw with
	 * mathFont.
	 */
	private static final char FIRST_MATH_FONT_CHAR = 0xe100;

	/**
	 * Upper bound, inclusive, of that same character range.
	 */
	private static final char LAST_MATH_FONT_CHAR = 0xe103;

	/**
	 * Dialog-settings key for the math-symbol toggle; a missing key counts as enabled, both here
	 * and in the static installMathSymbols.
	 */
	private static final String MATH_SYMBOLS_SETTING = "console.mathSymbols";

	/**
	 * Dialog-settings key for the ms toggle; a missing key counts as enabled.
	 */
	private static final String SOLVE_TIME_SETTING = "console.showSolveTime";

	/**
	 * Dialog-settings key for fontSizeDelta; a missing key counts as 0.
	 */
	private static final String FONT_SIZE_SETTING = "console.fontSizeDelta";

	/**
	 * Lower clamp, in points, applied to the console font height in changeFontSize and
	 * applyFontSize.
	 */
	private static final int MIN_FONT_SIZE = 6;

	/**
	 * Upper clamp, in points, for the same height.
	 */
	private static final int MAX_FONT_SIZE = 72;

	/**
	 * Maximum number of characters kept in the output; append removes the oldest text beyond this.
	 */
	private static final int MAX_OUTPUT_LENGTH = 500000;

	/**
	 * Height of the input field in text lines, used for its height hint.
	 */
	private static final int INPUT_ROWS = 3;

	/**
	 * Shared by the UI thread (setShowSolveTime, reset) and the evaluation jobs, which call
	 * evaluate on it.
	 */
	private final ConsoleEvaluator evaluator = new ConsoleEvaluator();

	/**
	 * Submitted inputs, oldest first; an input is not stored again if it equals the last entry.
	 */
	private final List<String> history = new ArrayList<String>();

	/**
	 * Position while browsing the history; history.size() means one past the last entry, where
	 * historyPrefix itself is shown.
	 */
	private int historyIndex = 0;

	/**
	 * Text the user had typed when browsing started; submit sets it to null so the next browse
	 * starts from scratch.
	 */
	private String historyPrefix;

	/**
	 * Last text that browseHistory put into the input; if the input no longer equals it, the user
	 * edited it and browsing restarts with a new prefix.
	 */
	private String historyShown;

	/**
	 * Non-null while an evaluation job runs: submit refuses input, the cancel action is enabled,
	 * and Esc in the output cancels.
	 */
	private Job runningJob;

	// whether something was evaluated since the last model was loaded
	private boolean evaluatedForModel = false;

	private StyledText output;

	private Text input;

	/**
	 * Stays null if the Ctrl+Space keystroke cannot be parsed; every use checks for null.
	 */
	private ContentProposalAdapter proposalAdapter;

	/**
	 * Created only when the Rodin keyboard plug-in is present; otherwise it stays null and the
	 * toggle is never installed.
	 */
	private ModifyListener mathSymbolsListener;

	/**
	 * The user's choice from the toggle, as opposed to whether the listener is currently attached.
	 */
	private boolean mathSymbolsEnabled;

	/**
	 * Whether mathSymbolsListener is attached to input; lets updateMathSymbolsListener add and
	 * remove it in pairs.
	 */
	private boolean mathSymbolsListenerAdded;

	// the font for Rodin's math symbols (null if it is not installed)
	private Font mathFont;

	/**
	 * Kept so that applyFontSize can release this font from the resource manager after the next
	 * size change.
	 */
	private FontDescriptor mathFontDescriptor;

	// the font of the console (the Rodin editor font with the chosen size)
	private FontDescriptor consoleFontDescriptor;

	/**
	 * Tied to the output widget, so any font still held is released when the output is disposed.
	 */
	private LocalResourceManager fonts;

	// offset of the console font in points from the editor font
	private int fontSizeDelta;

	private Label prompt;

	/**
	 * Height hints recomputed in applyFontSize from the output's line height.
	 */
	private GridData outputData;

	/**
	 * Height hint recomputed in applyFontSize as INPUT_ROWS input lines.
	 */
	private GridData inputData;

	/**
	 * Its minimum height is set to the content's preferred height, so a short view scrolls rather
	 * than hiding the input.
	 */
	private ScrolledComposite scroller;

	private Composite content;

	/**
	 * Enabled only between evaluate and the matching showResult, or until the user cancels.
	 */
	private Action cancel;

	@Override
	public void createPartControl(final Composite viewParent) {
		DetachedViews.viewCreated(this);

		viewParent.setLayout(new FillLayout());

		// a scroller makes the view scrollable down to the input below the
		// output
		scroller = new ScrolledComposite(viewParent, SWT.V_SCROLL);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);

		final Composite parent = new Composite(scroller, SWT.NONE);
		content = parent;
		scroller.setContent(parent);

		// Two columns: the output spans both, and the prompt label and the input share the row
		// below it.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		output = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY
				| SWT.H_SCROLL | SWT.V_SCROLL);
		// fonts created here are freed together with the output
		fonts = new LocalResourceManager(JFaceResources.getResources(), output);
		// Grabs all extra space in both directions and spans two columns and two rows.
		outputData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		// the heights are kept in sync with the font size in applyFontSize
		output.setLayoutData(outputData);
		output.setText("Evaluate formulas in current animation state.\n" +
				"Help: the ? button or :help\n");
		// The greeting covers the whole initial text and is drawn in dark gray.
		output.setStyleRange(new StyleRange(0, output.getCharCount(),
				getColor(SWT.COLOR_DARK_GRAY), null));
		// the prompt is a separate label instead of being part of the
		// editable input field
		prompt = new Label(parent, SWT.NONE);
		prompt.setText(PROMPT.trim());
		prompt.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		input = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		inputData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		input.setLayoutData(inputData);

		IDialogSettings settings = ProbUiPlugin.getDefault().getDialogSettings();
		// The key is checked first, so an absent setting yields 0 instead of getInt being asked to
		// parse a missing value.
		fontSizeDelta = settings.get(FONT_SIZE_SETTING) == null ? 0
				: settings.getInt(FONT_SIZE_SETTING);

		// Must come after output, prompt, input, their layout data, content and scroller exist,
		// because applyFontSize sets fonts and re-lays out all of them.
		applyFontSize();

		input.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// While the proposal popup is open, Enter, Tab and the arrows belong to the popup
				// for choosing a proposal.
				if (proposalAdapter != null && proposalAdapter.isProposalPopupOpen()) {
					return;
				}
				if (handleFontSizeKey(e)) {
					return;
				}
				// Enter submits and is consumed; with Shift it falls through, so the Text inserts
				// a newline.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					if ((e.stateMask & SWT.SHIFT) == 0) {
						e.doit = false;
						submit();
					}
				} else if (e.keyCode == SWT.TAB && (e.stateMask & SWT.MODIFIER_MASK) == 0) {
					e.doit = false;
					complete();
				} else if (e.keyCode == SWT.ARROW_UP
						&& input.getCaretLineNumber() == 0) {
					e.doit = false;
					browseHistory(-1);
				} else if (e.keyCode == SWT.ARROW_DOWN
						&& input.getCaretLineNumber() == input.getLineCount() - 1) {
					e.doit = false;
					browseHistory(+1);
				}
			}
		});
		// Tab completes instead of moving the focus to the next control
		input.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Tab first arrives as a traversal; vetoing it keeps the focus here so the KeyDown
				// handler above can complete.
				if (e.detail == SWT.TRAVERSE_TAB_NEXT
						&& (e.stateMask & SWT.MODIFIER_MASK) == 0) {
					e.doit = false;
				}
			}
		});
		installContentProposals();

		redirectFocusToInput(parent, prompt);

		// Empties only the output; unlike :clear it leaves evaluatedForModel as it is.
		Action clear = new Action("Clear Console") {
			@Override
			public void run() {
				output.setText("");
			}
		};
		clear.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ETOOL_CLEAR));
		this.getViewSite().getActionBars().getToolBarManager().add(clear);

		// The toolbar shows contributions in the order they are added: Clear, Cancel, the ∀ toggle
		// (only with the keyboard plug-in), ms, + and −, then help.
		installCancelButton();
		installMathSymbols();
		installSolveTimeToggle();
		installFontSizeButtons();

		Action help = new Action("Console Help") {
			@Override
			public void run() {
				showHelp();
				focusInput();
			}
		};
		help.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_LCL_LINKTO_HELP));
		this.getViewSite().getActionBars().getToolBarManager().add(help);

		// From now on reset is called when a model is loaded, possibly from a non-UI thread, which
		// is why reset defers its UI work.
		StaticListenerRegistry.registerListener(this);
	}

	/**
	 * Clicks on the output, the prompt or the background move the focus to the input, and
	 * printable keys typed in the output are forwarded to it.
	 */
	private void redirectFocusToInput(final Composite parent, final Label prompt) {
		Listener focusInput = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// keep a partial selection of output text for copying
				if (e.widget != output || output.getSelectionCount() == 0) {
					focusInput();
				}
			}
		};
		// The same listener serves all three widgets; its widget check applies the selection
		// exception to the output only.
		output.addListener(SWT.MouseDown, focusInput);
		prompt.addListener(SWT.MouseDown, focusInput);
		parent.addListener(SWT.MouseDown, focusInput);

		// typing continues in the input
		output.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (handleFontSizeKey(e)) {
					return;
				}
				// MOD1, MOD3 and MOD4 mark a shortcut; Shift is not included, so shifted printable
				// characters are still forwarded.
				final boolean shortcut = (e.stateMask
						& (SWT.MOD1 | SWT.MOD3 | SWT.MOD4)) != 0;
				// Characters below space are control keys and 0x7f is Delete; a disabled input
				// (during evaluation) gets nothing, and the keys stay with the output, where Esc
				// cancels.
				if (!shortcut && e.character >= ' ' && e.character != 0x7f && input.isEnabled()) {
					e.doit = false;
					focusInput();
					// The key event belongs to the output, so the character has to be inserted
					// into the input by hand.
					input.insert(String.valueOf(e.character));
				}
			}
		});
	}

	/**
	 * A disabled input cannot take focus, so during an evaluation the focus stays on the output.
	 */
	private void focusInput() {
		if (input.isEnabled()) {
			input.setFocus();
		}
	}

	// the font of Rodin's editors, or the text font if it is not registered
	private static Font getConsoleFont() {
		// Asks the keyboard plug-in to make its math font available before the registry is read.
		ensureMathFontIsLoaded();
		final FontRegistry fonts = JFaceResources.getFontRegistry();
		return fonts.hasValueFor(RODIN_FONT_KEY)
				? fonts.get(RODIN_FONT_KEY)
				: JFaceResources.getTextFont();
	}

	/**
	 * RodinKeyboardUIPlugin is optional: getDefault may return null, and a LinkageError means its
	 * classes cannot be linked; in both cases nothing happens.
	 */
	private static void ensureMathFontIsLoaded() {
		try {
			final RodinKeyboardUIPlugin keyboard = RodinKeyboardUIPlugin.getDefault();
			if (keyboard != null) {
				keyboard.ensureMathFontIsAvailable();
			}
		} catch (LinkageError e) {
			// the Rodin keyboard plug-in is not available
		}
	}

	/**
	 * Creates the disabled Cancel action and lets Esc in the output cancel too, since the output
	 * holds the focus while the input is disabled.
	 */
	private void installCancelButton() {
		cancel = new Action("Cancel") {
			@Override
			public void run() {
				cancelRunningJob();
			}
		};
		cancel.setToolTipText("Cancel the Evaluation (Esc)");
		cancel.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ELCL_STOP));
		cancel.setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ELCL_STOP_DISABLED));
		cancel.setEnabled(false);
		this.getViewSite().getActionBars().getToolBarManager().add(cancel);

		// Esc in the output (which has the focus while evaluating) cancels
		output.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC && runningJob != null) {
				e.doit = false;
				cancelRunningJob();
			}
		});
	}

	// cancels the running job and disables the button so that it is not
	// pressed again
	private void cancelRunningJob() {
		// Read once into a local so the null check and the cancel act on the same job.
		final Job job = runningJob;
		if (job == null) {
			return;
		}
		// The description stays until showResult clears it; job.cancel leads to the job's
		// canceling, which sends the interrupt to the animator.
		setContentDescription("Cancelling ...");
		cancel.setEnabled(false);
		job.cancel();
	}

	/**
	 * The minus button uses U+2212, the minus sign, as its label rather than a hyphen.
	 */
	private void installFontSizeButtons() {
		Action larger = new Action("+") {
			@Override
			public void run() {
				changeFontSize(+1);
			}
		};
		larger.setToolTipText("Increase Font Size (Ctrl+=)");
		Action smaller = new Action("\u2212") {
			@Override
			public void run() {
				changeFontSize(-1);
			}
		};
		smaller.setToolTipText("Decrease Font Size (Ctrl+-)");
		this.getViewSite().getActionBars().getToolBarManager().add(larger);
		this.getViewSite().getActionBars().getToolBarManager().add(smaller);
	}

	// Ctrl (or Cmd) with = / + or - changes the font size
	private boolean handleFontSizeKey(Event e) {
		// Ctrl or MOD1 (Cmd on macOS) must be held and Alt must not be; returns true when the key
		// was consumed so callers stop processing it.
		if ((e.stateMask & (SWT.CONTROL | SWT.MOD1)) == 0
				|| (e.stateMask & SWT.ALT) != 0) {
			return false;
		}
		final int change;
		// For '+', both keyCode and character are checked, so the key counts whichever of the two
		// the event reports.
		if (e.keyCode == '=' || e.keyCode == '+' || e.character == '+'
				|| e.keyCode == SWT.KEYPAD_ADD) {
			change = +1;
		} else if (e.keyCode == '-' || e.keyCode == SWT.KEYPAD_SUBTRACT) {
			change = -1;
		} else {
			return false;
		}
		e.doit = false;
		changeFontSize(change);
		return true;
	}

	/**
	 * Worked example: base 10, delta 2, change +1 gives height 13 and a new delta of 3. At the
	 * top, base 10 with delta 62 gives 72, and +1 clamps back to 72, leaving delta 62. The delta
	 * is relative to the editor font, so it carries over if that font changes.
	 */
	private void changeFontSize(int change) {
		final int base = getHeight(getConsoleFont());
		final int height = Math.max(MIN_FONT_SIZE,
				Math.min(MAX_FONT_SIZE, base + fontSizeDelta + change));
		fontSizeDelta = height - base;
		ProbUiPlugin.getDefault().getDialogSettings().put(FONT_SIZE_SETTING, fontSizeDelta);
		applyFontSize();
		focusInput();
	}

	private static int getHeight(Font font) {
		final FontData[] data = font.getFontData();
		// Falls back to 10 points when the font reports no font data.
		return data.length > 0 ? data[0].getHeight() : 10;
	}

	/**
	 * Builds the console font from the current editor font plus fontSizeDelta, clamped again
	 * because the base may have changed since the delta was stored. It applies that font to the
	 * output, the prompt and the input, recreates the math font at the same height, and resizes
	 * and re-lays out the view.
	 */
	private void applyFontSize() {
		final Font font = getConsoleFont();
		final int height = Math.max(MIN_FONT_SIZE,
				Math.min(MAX_FONT_SIZE, getHeight(font) + fontSizeDelta));
		final FontDescriptor oldConsole = consoleFontDescriptor;
		final FontDescriptor oldMath = mathFontDescriptor;

		consoleFontDescriptor = FontDescriptor.createFrom(font).setHeight(height);
		// JFace resource managers count references per descriptor; creating before destroying the
		// old one keeps a same-height font alive instead of freeing and rebuilding it.
		final Font consoleFont = fonts.create(consoleFontDescriptor);
		output.setFont(consoleFont);
		prompt.setFont(consoleFont);
		input.setFont(consoleFont);

		// The math font is used only if the display has a scalable font of that name installed;
		// otherwise mathFont becomes null and symbols use the console font.
		if (output.getDisplay().getFontList(MATH_FONT_NAME, true).length > 0) {
			mathFontDescriptor = FontDescriptor.createFrom(MATH_FONT_NAME, height, SWT.NORMAL);
			mathFont = fonts.create(mathFontDescriptor);
		} else {
			mathFontDescriptor = null;
			mathFont = null;
		}
		restyleMathSymbols();

		// The output asks for just one line as its preferred height and takes the rest from
		// grabbing excess space.
		outputData.minimumHeight = output.getLineHeight();
		outputData.heightHint = outputData.minimumHeight;
		inputData.heightHint = INPUT_ROWS * input.getLineHeight();

		// Lays out all descendants with the new fonts; the scroller then gets the content's
		// preferred height as its minimum, so the input remains reachable by scrolling.
		content.layout(true, true);
		scroller.setMinHeight(content.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

		// the old fonts are destroyed only after the new ones are in use
		if (oldConsole != null) {
			fonts.destroy(oldConsole);
		}
		if (oldMath != null) {
			fonts.destroy(oldMath);
		}
	}

	// gives the math symbols already in the output the current math font
	private void restyleMathSymbols() {
		// Walks the whole output, up to MAX_OUTPUT_LENGTH characters, and keeps each symbol's
		// existing foreground. A null mathFont resets those symbols to the default font.
		final String text = output.getText();
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c < FIRST_MATH_FONT_CHAR || c > LAST_MATH_FONT_CHAR) {
				continue;
			}
			final StyleRange old = output.getStyleRangeAtOffset(i);
			final StyleRange symbol = new StyleRange(i, 1,
					old == null ? null : old.foreground, null);
			symbol.font = mathFont;
			output.setStyleRange(symbol);
		}
	}

	private void installSolveTimeToggle() {
		final IDialogSettings settings = ProbUiPlugin.getDefault().getDialogSettings();
		// An absent setting means enabled; the evaluator is told the initial state before any
		// evaluation can run.
		final boolean enabled = settings.get(SOLVE_TIME_SETTING) == null
				|| settings.getBoolean(SOLVE_TIME_SETTING);
		final Action toggle = new Action("ms", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				evaluator.setShowSolveTime(isChecked());
				settings.put(SOLVE_TIME_SETTING, isChecked());
				focusInput();
			}
		};
		toggle.setToolTipText("Show Solve Time (for formulas with free identifiers)");
		toggle.setChecked(enabled);
		evaluator.setShowSolveTime(enabled);
		this.getViewSite().getActionBars().getToolBarManager().add(toggle);
	}

	// gives a text field the console font and, if enabled, the translation of
	// ASCII into math symbols
	public static void installMathSymbols(Text text) {
		final int height = text.getFont().getFontData()[0].getHeight();
		final LocalResourceManager resources =
				new LocalResourceManager(JFaceResources.getResources(), text);
		text.setFont(resources.createFont(
				FontDescriptor.createFrom(getConsoleFont()).setHeight(height)));

		final IDialogSettings settings = ProbUiPlugin.getDefault().getDialogSettings();
		if (settings.get(MATH_SYMBOLS_SETTING) != null
				&& !settings.getBoolean(MATH_SYMBOLS_SETTING)) {
			return;
		}
		try {
			final RodinKeyboardUIPlugin keyboard = RodinKeyboardUIPlugin.getDefault();
			if (keyboard != null) {
				text.addModifyListener(keyboard.createRodinModifyListener());
			}
		} catch (LinkageError e) {
			// the Rodin keyboard plug-in is not available
		}
	}

	// completion of identifiers in a text field: Tab inserts the common prefix
	// or opens the proposals, Ctrl+Space opens the proposals
	public static void installCompletion(final Text text) {
		final ContentProposalAdapter adapter;
		try {
			adapter = new ContentProposalAdapter(text, new TextContentAdapter(),
					new IdentifierProposals(), KeyStroke.getInstance("Ctrl+Space"), null);
		} catch (ParseException e) {
			return;
		}
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_INSERT);
		text.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.keyCode == SWT.TAB && (e.stateMask & SWT.MODIFIER_MASK) == 0
						&& !adapter.isProposalPopupOpen()) {
					e.doit = false;
					// null means there are no proposals, so Tab is still consumed but does
					// nothing; an empty prefix means the proposals diverge at once, so the popup
					// opens.
					final String prefix = commonPrefix(text.getText(), text.getCaretPosition());
					if (prefix == null) {
						return;
					}
					if (!prefix.isEmpty()) {
						text.insert(prefix);
					} else {
						adapter.openProposalPopup();
					}
				}
			}
		});
		// Tab completes instead of moving the focus to the next control
		text.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT
						&& (e.stateMask & SWT.MODIFIER_MASK) == 0) {
					e.doit = false;
				}
			}
		});
	}

	// the longest string that all proposals of the text's prefix start with
	private static String commonPrefix(final String contents, final int position) {
		final IContentProposal[] proposals =
				new IdentifierProposals().getProposals(contents, position);
		if (proposals.length == 0) {
			return null;
		}
		String common = proposals[0].getContent();
		for (IContentProposal proposal : proposals) {
			final String content = proposal.getContent();
			int i = 0;
			while (i < common.length() && i < content.length()
					&& common.charAt(i) == content.charAt(i)) {
				i++;
			}
			common = common.substring(0, i);
		}
		return common;
	}

	// the toggle for math symbols exists only with the Rodin keyboard plug-in
	private void installMathSymbols() {
		try {
			final RodinKeyboardUIPlugin keyboard = RodinKeyboardUIPlugin.getDefault();
			if (keyboard == null) {
				return;
			}
			mathSymbolsListener = keyboard.createRodinModifyListener();
		} catch (LinkageError e) {
			return;
		}

		final IDialogSettings settings = ProbUiPlugin.getDefault().getDialogSettings();
		final boolean enabled = settings.get(MATH_SYMBOLS_SETTING) == null
				|| settings.getBoolean(MATH_SYMBOLS_SETTING);
		final Action toggle = new Action("\u2200", IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				setMathSymbols(isChecked());
				settings.put(MATH_SYMBOLS_SETTING, isChecked());
				focusInput();
			}
		};
		toggle.setToolTipText("Type Mathematical Symbols (translate ASCII as "
				+ "in the Rodin editors)");
		toggle.setChecked(enabled);

		input.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateMathSymbolsListener();
				ViewCommands.prefetchFor(input.getText());
			}
		});
		// Attaches the translation listener now if enabled and the input is not a command.
		setMathSymbols(enabled);

		this.getViewSite().getActionBars().getToolBarManager().add(toggle);
	}

	private void setMathSymbols(boolean enabled) {
		mathSymbolsEnabled = enabled;
		updateMathSymbolsListener();
	}

	/**
	 * Translation is wanted only when enabled and the input is not a colon command. For example,
	 * once the text starts with ":", the listener is removed so the command name stays ASCII. The
	 * flag keeps add and remove paired, so the listener is attached at most once.
	 */
	private void updateMathSymbolsListener() {
		final boolean wanted = mathSymbolsEnabled && !isCommand(input.getText());
		if (wanted && !mathSymbolsListenerAdded) {
			input.addModifyListener(mathSymbolsListener);
			mathSymbolsListenerAdded = true;
		} else if (!wanted && mathSymbolsListenerAdded) {
			input.removeModifyListener(mathSymbolsListener);
			mathSymbolsListenerAdded = false;
		}
	}

	/**
	 * Same Tab logic as installCompletion, but for the console input, with the null check for an
	 * adapter that could not be created.
	 */
	private void complete() {
		final String common = commonPrefix(input.getText(), input.getCaretPosition());
		if (common == null) {
			return;
		}
		if (!common.isEmpty()) {
			input.insert(common);
		} else if (proposalAdapter != null) {
			proposalAdapter.openProposalPopup();
		}
	}

	/**
	 * PROPOSAL_INSERT inserts the proposal's content, the remainder after the typed prefix, at the
	 * caret; if Ctrl+Space cannot be parsed, proposalAdapter stays null.
	 */
	private void installContentProposals() {
		try {
			proposalAdapter = new ContentProposalAdapter(input, new TextContentAdapter(),
					new IdentifierProposals(), KeyStroke.getInstance("Ctrl+Space"), null);
			proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_INSERT);
		} catch (ParseException e) {
			// no content proposals then
		}
	}

	private void submit() {
		final String text = input.getText();
		// Blank input is neither stored nor run, and nothing is accepted while a job is still
		// running.
		if (text.trim().isEmpty() || runningJob != null) {
			return;
		}
		// Example: submitting "x+1" twice in a row stores it once, but "x+1", "y", "x+1" stores
		// all three.
		if (history.isEmpty() || !history.get(history.size() - 1).equals(text)) {
			history.add(text);
		}
		// Resets browsing so the next Up starts from the newest entry with a fresh prefix.
		historyIndex = history.size();
		historyPrefix = null;
		input.setText("");

		// Local commands are checked in order (clear, close, table, graph, help); anything else is
		// evaluated. The text is trimmed, so surrounding spaces do not matter.
		if (isClearCommand(text.trim())) {
			output.setText("");
			// With nothing evaluated since, the next model load adds no separator line.
			evaluatedForModel = false;
			return;
		}

		if (isCloseCommand(text.trim())) {
			final ViewPart view = this;
			// Hiding is deferred until after the current key event has finished; the disposed
			// check covers the view being closed in the meantime.
			input.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!input.isDisposed()) {
						getSite().getPage().hideView(view);
					}
				}
			});
			return;
		}

		// A non-null result means the input is a :table command; an empty argument only opens or
		// refreshes the view, so it does not count as evaluating for the model.
		if (viewArgument(text.trim(), "table") != null) {
			evaluatedForModel |= !viewArgument(text.trim(), "table").isEmpty();
			// The input is echoed in bold before the view is shown, unlike evaluations, whose echo
			// waits for the result.
			append(PROMPT + echo(text) + "\n", null, SWT.BOLD);
			showInView("de.brarotro.ui.TableView", viewArgument(text.trim(), "table"));
			return;
		}

		if (viewArgument(text.trim(), "graph") != null) {
			evaluatedForModel |= !viewArgument(text.trim(), "graph").isEmpty();
			append(PROMPT + echo(text) + "\n", null, SWT.BOLD);
			showInView("de.brarotro.ui.GraphView", viewArgument(text.trim(), "graph"));
			return;
		}

		if (helpArgument(text.trim()) != null) {
			append(PROMPT + text + "\n", null, SWT.BOLD);
			final String command = helpArgument(text.trim());
			if (command.isEmpty()) {
				showHelp();
			} else {
				showHelp(command);
			}
			return;
		}

		evaluate(text);
	}

	// inputs starting with : are console commands
	private static boolean isCommand(final String text) {
		return text.stripLeading().startsWith(":");
	}

	// the input with ASCII translated into Unicode, except for a command's name
	private static String echo(final String text) {
		if (!isCommand(text)) {
			return UnicodeTranslator.toUnicode(text);
		}
		final String command = text.stripLeading();
		int i = 0;
		while (i < command.length() && !Character.isWhitespace(command.charAt(i))) {
			i++;
		}
		return command.substring(0, i) + UnicodeTranslator.toUnicode(command.substring(i));
	}

	private static boolean isReloadCommand(final String text) {
		// Also matches ∈reload, because the math-symbol translation may already have turned the
		// colon into ∈; the clear and close checks do the same.
		return text.equals(":reload") || text.equals("\u2208reload");
	}

	private static boolean isClearCommand(final String text) {
		return text.equals(":clear") || text.equals("\u2208clear");
	}

	private static boolean isCloseCommand(final String text) {
		return text.equals(":x") || text.equals("\u2208x");
	}

	// :graph and :table commands: the remainder is either empty, an
	// expression or - in quotes - the name of one of ProB's graphs/tables
	private static String viewArgument(final String text, final String command) {
		if (!text.startsWith(":") && !text.startsWith("\u2208")) {
			return null;
		}
		final String rest = text.substring(1);
		if (!rest.startsWith(command)) {
			return null;
		}
		final String argument = rest.substring(command.length());
		if (!argument.isEmpty() && !Character.isWhitespace(argument.charAt(0))) {
			return null;
		}
		return argument.trim();
	}

	// argument is the empty string, an expression or a name of one of ProB's
	// tables or graphs in quotes - with an optional formula after the closing quote
	private void showInView(final String viewId, final String argument) {
		final boolean table = viewId.equals("de.brarotro.ui.TableView");
		final String name = table ? "ProB Table" : "ProB Graph";

		if (argument.isEmpty()) {
			try {
				// Checked before bringToFront, which would otherwise always find the view open.
				final boolean wasOpen = getSite().getPage().findView(viewId) != null;
				final IViewPart view = bringToFront(viewId);
				if (wasOpen && view instanceof TableViewPart) {
					((TableViewPart) view).refresh();
				} else if (wasOpen && view instanceof GraphViewPart) {
					((GraphViewPart) view).refresh();
				}
				append((wasOpen ? "Refreshed the " : "Opened the ") + name + " view.\n",
						getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
			} catch (PartInitException e) {
				append("Could not open the " + name + " view: " + e.getMessage() + "\n",
						getColor(SWT.COLOR_RED), SWT.NORMAL);
			}
			return;
		}

		// Named commands and expressions need a loaded model; only open and refresh work without
		// one.
		if (!Animator.getAnimator().isMachineLoaded()) {
			append("No model is being animated.\n", getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
			return;
		}

		// Example: `"machine_statistics" x` gives the name machine_statistics and the formula "x";
		// without a closing quote the usage line is shown.
		if (argument.startsWith("\"")) {
			final int end = argument.indexOf('"', 1);
			if (end < 0) {
				append("Usage: :" + (table ? "table" : "graph")
						+ " \"NAME\" [FORMULA], with the name of one of ProB's "
						+ (table ? "tables" : "graphs") + " in quotes (Tab completes it)\n",
						getColor(SWT.COLOR_RED), SWT.NORMAL);
				return;
			}
			showCommandInView(table, argument.substring(1, end).trim(),
					argument.substring(end + 1).trim());
			return;
		}

		// The whole argument is an expression; graphs show it through the "expr_as_graph" command.
		try {
			final IViewPart view = bringToFront(viewId);
			if (view instanceof TableViewPart) {
				((TableViewPart) view).showExpressionTable(argument);
			} else if (view instanceof GraphViewPart) {
				((GraphViewPart) view).showFormulaGraph("expr_as_graph", argument);
			}
			append("Shown in the " + name + " view.\n",
					getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
		} catch (PartInitException e) {
			append("Could not open the " + name + " view: " + e.getMessage() + "\n",
					getColor(SWT.COLOR_RED), SWT.NORMAL);
		}
	}

	// ProB's tables and graphs are listed in a job, and the view is only
	// opened once the command was found
	private void showCommandInView(boolean table, String name, final String argument) {
		final String kind = table ? "table" : "graph";
		final String viewName = table ? "ProB Table" : "ProB Graph";
		final Job job = new Job("ProB Console: " + kind + " " + name) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<GetCommandsCommand.CommandInfo> commands = Collections.emptyList();
				String error = null;
				try {
					commands = ViewCommands.load(ViewCommands.category(table));
				} catch (ProBException e) {
					error = e.getMessage();
				}
				final List<GetCommandsCommand.CommandInfo> loaded = commands;
				final String loadError = error;
				asyncExecIfAlive(new Runnable() {
					@Override
					public void run() {
						if (loadError != null) {
							append("ProB could not list its " + kind + "s: " + loadError + "\n",
									getColor(SWT.COLOR_RED), SWT.NORMAL);
							return;
						}
						final GetCommandsCommand.CommandInfo command = ViewCommands.find(loaded, name);
						if (command == null) {
							append("ProB has no " + kind + " \"" + name + "\". Available: "
									+ String.join(", ", ViewCommands.availableNames(loaded)) + "\n",
									getColor(SWT.COLOR_RED), SWT.NORMAL);
							return;
						}
						if (!command.isAvailable()) {
							append(command.getName() + " is not available: "
									+ command.getUnavailableReason() + "\n",
									getColor(SWT.COLOR_RED), SWT.NORMAL);
							return;
						}
						if (!argument.isEmpty() && command.getFormulaArguments() == 0) {
							append(command.getName() + " takes no formula: use :" + kind
									+ " \"" + command.getCommand() + "\"\n",
									getColor(SWT.COLOR_RED), SWT.NORMAL);
							return;
						}
						try {
							final IViewPart view = bringToFront(table
									? "de.brarotro.ui.TableView" : "de.brarotro.ui.GraphView");
							if (view instanceof TableViewPart) {
								((TableViewPart) view).showTable(command.getCommand(), argument);
							} else if (view instanceof GraphViewPart) {
								if (argument.isEmpty()) {
									((GraphViewPart) view).showGraph(command.getCommand());
								} else {
									((GraphViewPart) view).showFormulaGraph(command.getCommand(),
											argument);
								}
							}
							append("Showing " + command.getName() + " in the " + viewName
									+ " view.\n", getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
						} catch (PartInitException e) {
							append("Could not open the " + viewName + " view: " + e.getMessage()
									+ "\n", getColor(SWT.COLOR_RED), SWT.NORMAL);
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A system job is not shown in the progress UI by default.
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * VIEW_VISIBLE shows the view without taking the focus from the console; only a view that is
	 * still not visible, such as one behind another tab, is activated.
	 */
	private IViewPart bringToFront(final String viewId) throws PartInitException {
		final IWorkbenchPage page = getSite().getPage();
		IViewPart view = page.showView(viewId, null, IWorkbenchPage.VIEW_VISIBLE);
		if (view != null && !page.isPartVisible(view)) {
			// a view hidden behind another one is activated
			view = page.showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE);
		}
		return view;
	}

	// :help and :? show the help for the console's commands, optionally of one
	// of them
	private static String helpArgument(final String text) {
		if (!text.startsWith(":") && !text.startsWith("\u2208")) {
			return null;
		}
		final String rest = text.substring(1);
		final String argument;
		if (rest.startsWith("help")) {
			argument = rest.substring("help".length());
		} else if (rest.startsWith("?")) {
			argument = rest.substring(1);
		} else {
			return null;
		}
		if (!argument.isEmpty() && !Character.isWhitespace(argument.charAt(0))) {
			return null;
		}
		// the command may be typed with a leading : as in the listing
		final String command = argument.trim();
		return command.startsWith(":") || command.startsWith("\u2208")
				? command.substring(1) : command;
	}

	/**
	 * Column where command descriptions begin in the help listing.
	 */
	private static final int HELP_INDENT = 19;

	// command, signature and description (several lines joined with \n)
	private static String[][] commandHelp() {
		return new String[][] {
			{ "help", ":help [COMMAND]",
			  "show this help, or only the help for one command\n"
			  + "(e.g. :help type); :? is short for :help" },
			{ "x", ":x", "close the console" },
			{ "clear", ":clear", "remove the output (like the Clear button)" },
			{ "type", ":type F", "the type of the predicate or expression F, and the\n"
			  + "inferred types of its free identifiers" },
			{ "state", ":state", "the current state: values, status, enabled events" },
			{ "animate", ":animate [N]", "execute N random enabled events (1 by default), like\n"
			  + "Animate N Steps in the Operations view; stops in a\n"
			  + "deadlock or when the invariant is violated" },
			{ "back", ":back [N]", "go N steps (1 by default) back in the animation\n"
			  + "history, like the Back button" },
			{ "forward", ":forward [N]", "go N steps (1 by default) forward again in the\n"
			  + "animation history, like the Forward button" },
			{ "mc", ":mc [N]", "model check: with the options last chosen in the model\n"
			  + "checking dialog, until the state space is explored, an\n"
			  + "error is found or (if given) N states were checked; it\n"
			  + "continues where the last model checking stopped. A state\n"
			  + "with an error becomes the current state. Also :model-check" },
			{ "reload", ":reload", "load the animated model again (e.g. after it was\n"
			  + "changed), like a double-click on the State view's model label" },
			{ "states", ":states", "statistics about the state space explored so far:\n"
			  + "number of states and transitions, states by kind\n"
			  + "(e.g. deadlocked, invariant violated), transitions per event" },
			{ "table", ":table [EXPR]", "show the value of the expression EXPR as a table in the\n"
			  + "ProB Table view (like Show Value as Table in the State view);\n"
			  + "without EXPR, open the ProB Table view or refresh it.\n"
			  + ":table \"NAME\" [FORMULA] shows one of ProB's tables, e.g.\n"
			  + ":table \"machine_statistics\" (type :table \" and Tab for the names)" },
			{ "graph", ":graph [EXPR]", "show the value of the expression EXPR as a graph in the\n"
			  + "ProB Graph view (like Show Value as Graph in the State view);\n"
			  + "without EXPR, open the ProB Graph view or refresh it.\n"
			  + ":graph \"NAME\" [FORMULA] shows one of ProB's graphs, e.g.\n"
			  + ":graph \"state_space\" (type :graph \" and Tab for the names)" },
			{ "prefs", ":prefs [TEXT]", "ProB's preferences (only those whose name contains\n"
			  + "TEXT), with the default value if it was changed" },
			{ "ltl", ":ltl [FORMULA]", "check the LTL formula on the model; a counter-example is\n"
			  + "shown in the LTL Counter-Example view. Without FORMULA, list the saved ones" },
			{ "cbc", ":cbc CHECK", "constraint-based check, e.g. :cbc deadlock; without\n"
			  + "CHECK, list the checks" },
			{ "version", ":version", "the versions of ProB (probcli), of the plug-ins,\n"
			  + "of Rodin's Event-B core and of Java" },
			{ "SOLVER", ":SOLVER PRED",
			  "solve PRED (or an expression) with another solver, also\n"
			  + "without free identifiers; SOLVER is one of\n"
			  + ConsoleEvaluator.solverCommands() + "\n"
			  + "(not all solvers are available in every ProB build)" },
		};
	}

	/**
	 * Example: "  :animate [N]" is 14 characters, so 5 spaces pad it to column 19. A longer
	 * signature puts the description on the next line, and every continuation line is indented to
	 * the same column.
	 */
	private static String formatCommandHelp(String[] entry) {
		final StringBuilder sb = new StringBuilder().append("  ").append(entry[1]);
		while (sb.length() < HELP_INDENT) {
			sb.append(' ');
		}
		if (sb.length() > HELP_INDENT) {
			sb.append("\n").append(" ".repeat(HELP_INDENT));
		}
		sb.append(entry[2].replace("\n", "\n" + " ".repeat(HELP_INDENT))).append('\n');
		return sb.toString();
	}

	private static String allCommandHelp() {
		final StringBuilder sb = new StringBuilder();
		for (String[] entry : commandHelp()) {
			sb.append(formatCommandHelp(entry));
		}
		return sb.toString();
	}

	/**
	 * A solver name maps to the SOLVER entry; any other unknown name gets a red message listing
	 * all command names and the solvers.
	 */
	private void showHelp(final String command) {
		final boolean solver = ConsoleEvaluator.isSolverName(command);
		for (String[] entry : commandHelp()) {
			if (entry[0].equals(command) || (solver && entry[0].equals("SOLVER"))) {
				append(formatCommandHelp(entry), getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
				return;
			}
		}
		final StringBuilder names = new StringBuilder();
		for (String[] entry : commandHelp()) {
			if (!entry[0].equals("SOLVER")) {
				names.append(" :").append(entry[0]);
			}
		}
		append("No help for :" + command + ". Commands:" + names
				+ " and the solvers " + ConsoleEvaluator.solverCommands() + "\n",
				getColor(SWT.COLOR_RED), SWT.NORMAL);
	}

	/**
	 * The full help: the general explanation, keys, commands from allCommandHelp, and the toolbar,
	 * all in dark gray.
	 */
	private void showHelp() {
		String help = "ProB Console\n"
				+ "Evaluates predicates and expressions in the current state of the animation:\n"
				+ "  a predicate gives TRUE or FALSE, an expression its value.\n"
				+ "  Identifiers that are not part of the model are treated as existentially\n"
				+ "  quantified: ProB's constraint solver searches values for them and shows\n"
				+ "  them (e.g. x : 1..10 & x*x = 49). Their types must be inferable.\n"
				+ "  All formulas are evaluated with the solver (except in states that are\n"
				+ "  not initialised, if they use constants or variables).\n"
				+ "  UNKNOWN means that the solver found no solution, but could not show\n"
				+ "  that none exists (e.g. after a time-out).\n"
				+ "\nKeys\n"
				+ "  Enter            evaluate the input\n"
				+ "  Shift+Enter      start a new line in the input\n"
				+ "  Up / Down        previous / next input (in the first / last line of the input,\n"
				+ "                   otherwise they move between the lines of the input); only\n"
				+ "                   inputs starting with the text typed before are shown,\n"
				+ "                   e.g. type :graph and press Up for the previous :graph\n"
				+ "  Tab              complete identifiers of the model, Event-B keywords and\n"
				+ "                   solver commands: a unique completion is inserted, otherwise\n"
				+ "                   the common prefix, otherwise the list of proposals opens\n"
				+ "  Ctrl+Space       open the list of proposals\n"
				+ "  Esc              cancel the running evaluation (like the Cancel button)\n"
				+ "  Ctrl+= / Ctrl+-  larger / smaller font (on macOS also with Cmd)\n"
				+ "  Typing in the output area continues in the input; the output can be selected\n"
				+ "  and copied. A long evaluation can be cancelled in the Progress view.\n"
				+ "\nCommands\n" + allCommandHelp()
				+ "\nToolbar\n"
				+ "  Clear            remove the output\n"
				+ "  \u2200                translate ASCII into mathematical symbols while typing,\n"
				+ "                   as in the Rodin editors (e.g. : becomes \u2208), except in\n"
				+ "                   commands, i.e. inputs starting with :\n"
				+ "  ms               show how long the solver took\n"
				+ "  + / \u2212            larger / smaller font (also Ctrl+= / Ctrl+-)\n"
				+ "  ?                show this help\n";
		append(help, getColor(SWT.COLOR_DARK_GRAY), SWT.NORMAL);
	}

	/**
	 * Example: history [":graph a", "x+1", ":graph b"] with ":graph" typed. Up shows ":graph b",
	 * and Up again skips "x+1" to ":graph a". Down goes back to ":graph b", and Down once more
	 * shows the typed ":graph". Up at the oldest match changes nothing.
	 */
	private void browseHistory(int direction) {
		final String current = input.getText();
		// If the input no longer shows what browsing last put there, the user has typed, so the
		// current text becomes the new prefix.
		if (historyPrefix == null || !current.equals(historyShown)) {
			// remember what was typed before browsing
			historyPrefix = current;
			historyIndex = history.size();
		}
		int i = historyIndex + direction;
		// skip duplicates of the input and entries with a different prefix
		while (i >= 0 && i < history.size()
				&& (!history.get(i).startsWith(historyPrefix)
						|| history.get(i).equals(current))) {
			i += direction;
		}
		if (i < 0) {
			return; // before the first entry of the history
		}
		// Going past the newest entry clamps to history.size(), which shows the typed prefix
		// again.
		historyIndex = Math.min(i, history.size());
		historyShown = historyIndex < history.size()
				? history.get(historyIndex) : historyPrefix;
		input.setText(historyShown);
		input.setSelection(historyShown.length());
	}

	private void evaluate(final String text) {
		// A :reload does not count as evaluating for the model, so reloading alone adds no
		// separator line at the next reset.
		evaluatedForModel = !isReloadCommand(text.trim());
		setContentDescription("Evaluating " + text + " ...");
		// Stays disabled until showResult re-enables it, so no second input can be typed during
		// the evaluation.
		input.setEnabled(false);
		final Job job = new Job("Evaluating " + text) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ConsoleEvaluator.Result result;
				try {
					result = Animator.callQuietly(new Animator.ProBCall<ConsoleEvaluator.Result>() {
						@Override
						public ConsoleEvaluator.Result call() throws ProBException {
							return evaluator.evaluate(text, monitor);
						}
					});
				} catch (PrologException e) {
					// Exceptions become ERROR results, and "Cancelled." replaces the message if
					// the monitor was cancelled. The job always returns OK, so failures appear
					// only in the console.
					result = new ConsoleEvaluator.Result(ConsoleEvaluator.Kind.ERROR,
							monitor.isCanceled() ? "Cancelled." : "ProB reported:\n" + e.getMessage());
				} catch (ProBException e) {
					result = new ConsoleEvaluator.Result(ConsoleEvaluator.Kind.ERROR,
							monitor.isCanceled() ? "Cancelled." : e.getMessage());
				} catch (RuntimeException e) {
					result = new ConsoleEvaluator.Result(ConsoleEvaluator.Kind.ERROR, e.toString());
				}
				showResult(this, text, result);
				return Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				// Called when the job is cancelled, including from cancelRunningJob and dispose.
				Animator.getAnimator().sendUserInterruptSignal();
			}
		};
		runningJob = job;
		if (cancel != null) {
			cancel.setEnabled(true);
		}
		// the input is disabled: the output gets the focus, where Esc cancels
		output.setFocus();
		job.schedule();
	}

	/**
	 * Echoes the input and its result together on the UI thread, and re-enables the input even if
	 * a different job is registered as running.
	 */
	private void showResult(final Job job, final String text, final ConsoleEvaluator.Result result) {
		asyncExecIfAlive(new Runnable() {
			@Override
			public void run() {
				// only the job that is still the running one is finished here
				if (runningJob == job) {
					runningJob = null;
					if (cancel != null) {
						cancel.setEnabled(false);
					}
				}
				setContentDescription("");
				input.setEnabled(true);
				input.setFocus();
				append(PROMPT + echo(text) + "\n", null, SWT.BOLD);
				append(result.getText() + "\n", getResultColor(result.getKind()), SWT.NORMAL);
			}
		});
	}

	/**
	 * A null colour leaves the output's default foreground.
	 */
	private Color getResultColor(ConsoleEvaluator.Kind kind) {
		switch (kind) {
		case TRUE:
			return getColor(SWT.COLOR_DARK_GREEN);
		case FALSE:
		case ERROR:
			return getColor(SWT.COLOR_RED);
		case NOT_AVAILABLE:
			return getColor(SWT.COLOR_DARK_GRAY);
		case UNKNOWN:
			return getColor(SWT.COLOR_DARK_YELLOW);
		default:
			return null;
		}
	}

	private Color getColor(int systemColor) {
		return output.getDisplay().getSystemColor(systemColor);
	}

	/**
	 * The colour and style are applied to the whole appended text first; then each math-font
	 * character gets its own range with the same colour and mathFont.
	 */
	private void append(final String text, final Color color, final int style) {
		final int start = output.getCharCount();
		output.append(text);
		final StyleRange range = new StyleRange(start, text.length(), color, null, style);
		output.setStyleRange(range);
		// mathematical symbols get the math font
		if (mathFont != null) {
			for (int i = 0; i < text.length(); i++) {
				final char c = text.charAt(i);
				if (c >= FIRST_MATH_FONT_CHAR && c <= LAST_MATH_FONT_CHAR) {
					final StyleRange symbol = new StyleRange(start + i, 1, color, null);
					symbol.font = mathFont;
					output.setStyleRange(symbol);
				}
			}
		}
		// keep the output bounded by removing its oldest text
		if (output.getCharCount() > MAX_OUTPUT_LENGTH) {
			// Example: at 500010 characters, the first 10 are removed; this runs after styling, so
			// ranges shift along with the text.
			output.replaceTextRange(0, output.getCharCount() - MAX_OUTPUT_LENGTH, "");
		}
		// Scrolls to the last line so new output is visible.
		output.setTopIndex(output.getLineCount() - 1);
	}

	/**
	 * Can be called from job threads. The disposed check runs again inside the runnable, because
	 * the view may be closed between posting and running.
	 */
	private void asyncExecIfAlive(final Runnable runnable) {
		final Display display = Display.getDefault();
		if (display.isDisposed()) {
			// the workbench is shutting down
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (output != null && !output.isDisposed()) {
					runnable.run();
				}
			}
		});
	}

	@Override
	public void reset() {
		// The evaluator and ViewCommands are reset on the calling thread; only the separator line
		// is deferred to the UI thread.
		evaluator.reset();
		ViewCommands.clear();
		// the output may already be disposed when this runs
		asyncExecIfAlive(new Runnable() {
			@Override
			public void run() {
				// A separator is added only if something was evaluated since the last load or
				// :clear.
				if (!evaluatedForModel) {
					return; // nothing new to mark
				}
				evaluatedForModel = false;
				append("--- New model loaded ---\n", getColor(SWT.COLOR_DARK_GRAY), SWT.ITALIC);
			}
		});
	}

	@Override
	public void setFocus() {
		input.setFocus();
	}

	@Override
	public void dispose() {
		// Unregistered first so no more reset calls arrive. A job cancelled here still posts a
		// result, but asyncExecIfAlive drops it once the output is disposed.
		StaticListenerRegistry.unregisterListener(this);
		if (runningJob != null) {
			runningJob.cancel();
		}
		super.dispose();
	}

	// completion of model identifiers, Event-B keywords and console commands
	private static final class IdentifierProposals implements IContentProposalProvider {
		/**
		 * Combined in a TreeSet with the model's identifiers, so proposals come out sorted and
		 * without duplicates.
		 */
		private static final List<String> KEYWORDS = Arrays.asList(
				"BOOL", "FALSE", "INT", "INTER", "NAT", "NAT1", "POW", "POW1", "TRUE", "UNION",
				"bool", "card", "dom", "finite", "id", "inter", "max", "min", "mod", "not",
				"oftype", "or", "partition", "pred", "prj1", "prj2", "ran", "succ", "union");

		@Override
		public IContentProposal[] getProposals(final String contents, final int position) {
			// Scans back from the caret over letters, digits and underscores; for example, "x +
			// ca" with the caret at the end gives the prefix "ca".
			int start = position;
			while (start > 0 && isIdentifierChar(contents.charAt(start - 1))) {
				start--;
			}
			final String prefix = contents.substring(start, position);
			// Completions for the table and graph names take priority; a null result means they do
			// not apply here.
			final IContentProposal[] viewCommands = ViewCommands.proposals(contents.substring(0, start), prefix);
			if (viewCommands != null) {
				return viewCommands;
			}
			final String beforeWord = contents.substring(0, start);
			final String marker = beforeWord.trim();
			// Command names are proposed only when nothing but a colon, or its translated form ∈,
			// precedes the word.
			if (marker.equals(":") || marker.equals("\u2208")) { // : may already be translated
				final List<IContentProposal> commands = new ArrayList<IContentProposal>();
				final List<String> names = new ArrayList<String>();
				names.add(":help");
				names.add(":x");
				names.add(":clear");
				names.add(":type");
				names.add(":state");
				names.add(":animate");
				names.add(":back");
				names.add(":forward");
				names.add(":mc");
				names.add(":reload");
				names.add(":model-check");
				names.add(":states");
				names.add(":table");
				names.add(":graph");
				names.add(":prefs");
				names.add(":version");
				names.add(":ltl");
				names.add(":cbc");
				// Split from the same comma-separated string used in the help text.
				names.addAll(Arrays.asList(ConsoleEvaluator.solverCommands().split(", ")));
				for (String command : names) {
					final String name = command.substring(1);
					// commands without an argument need no space
					final String space = name.equals("help") || name.equals("x")
							|| name.equals("state") || name.equals("states")
							|| name.equals("version") || name.equals("reload")
							|| name.equals("clear") ? "" : " ";
					if (name.startsWith(prefix)) {
						commands.add(new ContentProposal(name.substring(prefix.length()) + space,
								marker + name, null));
					}
				}
				return commands.toArray(new IContentProposal[commands.size()]);
			}
			// Otherwise the proposals are the keywords plus the loaded model's identifiers, if
			// there is a machine description.
			final Set<String> identifiers = new TreeSet<String>(KEYWORDS);
			final Animator animator = Animator.getAnimator();
			if (animator.isMachineLoaded()) {
				final MachineDescription md = animator.getMachineDescription();
				if (md != null) {
					identifiers.addAll(md.getIdentifiers());
				}
			}
			final List<IContentProposal> proposals = new ArrayList<IContentProposal>();
			for (String identifier : identifiers) {
				if (identifier.startsWith(prefix)) {
					proposals.add(new ContentProposal(identifier.substring(prefix.length()),
							identifier, null));
				}
			}
			return proposals.toArray(new IContentProposal[proposals.size()]);
		}

		/**
		 * Any other character, such as a space or an operator, ends the word being completed.
		 */
		private static boolean isIdentifierChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}
	}
}
