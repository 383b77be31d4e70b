/*
 * Drives the console evaluator on a counter machine whose invariant allows x only up to 2 while
 * its guard lets x climb to 5. The tests cover expressions, animation, model checking, LTL,
 * constraint-based checks, and the error kind for malformed input. Each test loads the machine
 * afresh before it runs.
 */
package de.brarotro.ui.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.console.ConsoleEvaluator.Kind;
import de.brarotro.ui.console.ConsoleEvaluator.Result;

public class ConsoleEvaluatorTest {
	/**
	 * The guard x < 5 with the invariant x : 0..2 means x = 3 is reachable and breaks the
	 * invariant.
	 */
	private static final String COUNTER = "machine Counter\nvariables x\ninvariant x : 0..2\ninit x := 0\n"
			+ "event inc\n  when x < 5\n  then x := x + 1\n";

	private final ConsoleEvaluator console = new ConsoleEvaluator();
	private Animator animator;

	@Before
	public void load() throws Exception {
		animator = ModelFiles.load(ModelFiles.project("Counter.bum", COUNTER), "Counter.bum");
	}

	private Result run(final String input) throws Exception {
		return console.evaluate(input, null);
	}

	@Test
	public void stepsAndEvaluatesOverTheVariables() throws Exception {
		final Result animated = run(":animate 3");
		assertEquals(animated.getText(), Kind.VALUE, animated.getKind());
		final Result value = run("x + 1");
		assertEquals(Kind.VALUE, value.getKind());
		// x + 1 is expected to start with 3, so x is 2 after the three animation steps.
		assertTrue(value.getText(), value.getText().startsWith("3"));
		assertEquals(Kind.FALSE, run("x = 0").getKind());
	}

	@Test
	public void modelCheckFindsTheInvariantViolation() throws Exception {
		// The check is expected to name the invariant, and it leaves the animator in the violating
		// state, x = 3.
		final Result result = run(":mc");
		assertTrue(result.getText(), result.getText().toLowerCase().contains("invariant"));
		assertTrue(run("x").getText().startsWith("3"));
		assertTrue(run(":states").getText(), run(":states").getText().contains("4"));
	}

	@Test
	public void wrongInputGetsItsError() throws Exception {
		// An incomplete expression, an argument :mc does not take, and an unknown command each
		// come back as an ERROR result rather than an exception.
		assertEquals(Kind.ERROR, run("x + ").getKind());
		assertEquals(Kind.ERROR, run(":mc none").getKind());
		final Result unknown = run(":frobnicate");
		assertEquals(Kind.ERROR, unknown.getKind());
		assertTrue(unknown.getText(), unknown.getText().contains("Unknown command"));
	}

	@Test
	public void ltlAndConstraintChecksAnswerFromTheModel() throws Exception {
		// x reaches 2, so G {x < 2} is false. A formula cut off inside its braces is an error.
		assertEquals(Kind.FALSE, run(":ltl G {x < 2}").getKind());
		assertEquals(Kind.ERROR, run(":ltl G {x <").getKind());
		final Result cbc = run(":cbc invariant");
		// The invariant check is expected to name inc, the only event that changes x.
		assertTrue(cbc.getText(), cbc.getText().contains("inc"));
		// find-state moves the animator to the state it finds, so x reads 2 afterwards. x = 3 lies
		// outside the invariant's range and gives FALSE.
		assertEquals(Kind.TRUE, run(":cbc find-state x = 2").getKind());
		assertTrue(run("x").getText().startsWith("2"));
		assertEquals(Kind.FALSE, run(":cbc find-state x = 3").getKind());
		assertEquals(Kind.ERROR, run(":cbc nothing").getKind());
	}
}
