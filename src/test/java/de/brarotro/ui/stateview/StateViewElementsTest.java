/*
 * Runs a small machine two random steps and checks what StateLabelProvider shows for a variable in
 * the current and the previous state, and for an inserted expression. It also checks that
 * StateFormulas gives the source text of rows, with expressionOf giving null for a predicate.
 */
package de.brarotro.ui.stateview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.EvaluationInsertFormulaCommand;
import de.brarotro.core.command.ExecuteRandomStepsCommand;
import de.brarotro.parserbase.ProBParserBaseAdapter;
import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.stateview.statetree.StateTreeExpression;
import de.brarotro.ui.stateview.statetree.StateTreeVariable;

public class StateViewElementsTest {

	@Test
	public void rowsShowCurrentAndPreviousValuesAndTheirFormulas() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", "machine M\nvariables x\n"
				+ "init x := 0\nevent inc\n  when x < 9\n  then x := x + 2\n"), "M.bum");
		// From the root, initialisation (x := 0) is the only step and then inc is the only enabled
		// event, so two steps leave x at 2 with the previous state at 0.
		ExecuteRandomStepsCommand.execute(animator, 2, null);
		final StateLabelProvider labels = new StateLabelProvider();
		final StateTreeVariable x = new StateTreeVariable("x");
		// Index 0 of the history is the current state and -1 is the one before it.
		assertEquals("2", labels.getText(animator.getHistory().getState(0), x));
		assertEquals("0", labels.getText(animator.getHistory().getState(-1), x));

		final ProBParserBaseAdapter parser = new ProBParserBaseAdapter(animator.getLanguageDependendPart());
		final StateTreeExpression sum = new StateTreeExpression(
				EvaluationInsertFormulaCommand.insertFormula(parser.parseExpression("x + 1", false)));
		final StateTreeExpression test = new StateTreeExpression(
				EvaluationInsertFormulaCommand.insertFormula(parser.parsePredicate("x > 1", false)));
		// With x = 2, the expression x + 1 evaluates to 3.
		assertEquals("3", labels.getText(animator.getHistory().getState(0), sum));
		assertEquals("x + 1", StateFormulas.expressionOf(sum));
		assertEquals("x > 1", StateFormulas.formulaOf(test));
		// A predicate row has formula text but no expression text, and a variable row's formula is
		// its name.
		assertNull(StateFormulas.expressionOf(test));
		assertEquals("x", StateFormulas.formulaOf(x));
	}
}
