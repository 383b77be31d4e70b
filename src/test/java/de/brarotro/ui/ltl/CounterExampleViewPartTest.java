/*
 * Checks the LTL counter-example view on a machine that cycles x through 0, 1 and 2 and back,
 * where G {x < 2} fails. The tree must show the negated formula, its steps and a closing row
 * naming the step where the loop comes back. A double click on a step must move the animator to
 * that step's state. The test also checks that a syntax error is told with the formula and a caret
 * under its column.
 */
package de.brarotro.ui.ltl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

import de.be4.ltl.core.parser.LtlParseException;
import de.be4.ltl.core.parser.LtlParser;
import de.brarotro.core.Animator;
import de.brarotro.core.command.LtlCheckingCommand;
import de.brarotro.core.domainobjects.ltl.CounterExample;
import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.Ui;

public class CounterExampleViewPartTest {
	/**
	 * inc up to 2 followed by reset back to 0 makes every run go on forever, so the counter
	 * example ends in a loop.
	 */
	private static final String CYCLE = "machine M\nvariables x\ninit x := 0\nevent inc\n  when x < 2\n  then x := x + 1\n"
			+ "event reset\n  when x = 2\n  then x := 0\n";

	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void counterExampleShowsItsStepsAndLoopAndADoubleClickGoesToAStep() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", CYCLE), "M.bum");
		// The formula is parsed into a Prolog term and checked from the initial states.
		final LtlCheckingCommand.Result result = LtlCheckingCommand.modelCheck(animator,
				new LtlParser(animator.getLanguageDependendPart()).generatePrologTerm("G {x < 2}", "root"), -1,
				LtlCheckingCommand.StartMode.init);
		final CounterExampleViewPart view = new CounterExampleViewPart();
		view.createPartControl(shell);
		view.addCounterExample(new CounterExample(result));

		final TreeItem root = Ui.widgets(shell, Tree.class).get(0).getItem(0);
		// The root shows the formula negated with ¬.
		assertEquals("\u00ac G {x < 2}", root.getText());
		final TreeItem[] steps = root.getItems();
		final TreeItem last = steps[steps.length - 1];
		assertTrue(last.getText(), last.getText().startsWith("then back to the state after step "));
		// Dropping every non-digit leaves the number of the loop entry: "then back to the state
		// after step 2" gives 2.
		final int loopEntry = Integer.parseInt(last.getText().replaceAll("\\D", ""));
		// Steps are numbered from 1 and the array from 0, hence loopEntry - 1.
		assertTrue(steps[loopEntry - 1].getText(), steps[loopEntry - 1].getText().endsWith("(the loop starts here)"));

		final Event doubleClick = new Event();
		doubleClick.item = steps[1];
		// A DefaultSelection event carrying the item is how a double click reaches the tree's
		// listener.
		Ui.widgets(shell, Tree.class).get(0).notifyListeners(SWT.DefaultSelection, doubleClick);
		// After the jump, the step's text must name the current state's id as a whole word after
		// the arrow.
		assertTrue(steps[1].getText(), steps[1].getText().matches(".*\u2192 state " + animator.getCurrentState().getId() + "\\b.*"));
	}

	@Test
	public void malformedFormulaIsToldWithACaretAtItsColumn() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", CYCLE), "M.bum");
		try {
			new LtlParser(animator.getLanguageDependendPart()).generatePrologTerm("G {x < 2} &", "root");
			// Reached only if the trailing & parsed without error.
			throw new AssertionError("parsed");
		} catch (LtlParseException e) {
			final String[] lines = LtlErrors.describe(animator, "G {x < 2} &", e, true).split("\n");
			assertTrue(lines[0], lines[0].startsWith("Syntax error in the LTL formula at column " + e.getColumn() + ": "));
			// The second line repeats the formula indented by two spaces.
			assertEquals("  G {x < 2} &", lines[1]);
			// With the two-space indent and a column counted from 1, the caret lands at index
			// column + 1: column 3 puts it at index 4, under the third character.
			assertEquals(e.getColumn() + 1, lines[2].indexOf('^'));
		}
	}
}
