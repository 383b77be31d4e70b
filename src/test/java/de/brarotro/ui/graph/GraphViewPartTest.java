/*
 * Runs GraphViewPart's private graph computation by reflection for a dot command looked up by
 * name, then reads the svg field of the result. It checks that the state space renders as SVG, and
 * that the hierarchy graphs give event and identifier nodes their own classes and titles qualified
 * by their model. It also reads the JSON list of model names handed to the page.
 */
package de.brarotro.ui.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.ui.ModelFiles;

public class GraphViewPartTest {
	private static final String MACHINE = "machine M\nsees C\nvariables x\ninit x := 0\nevent inc\n  when x < 2\n"
			+ "  then x := x + 1\n";

	/** The view's own job: the animator's dot output laid out by GraphViz into SVG. */
	@Test
	public void stateSpaceIsDrawnAsSvg() throws Exception {
		// M sees the context C, which is empty here.
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", MACHINE, "C.buc", "context C\n"), "M.bum");
		assertTrue(svg(animator, "state_space").contains("<svg"));
	}

	/** A click on a node hands the page's models and the node's name and class to probOpenModel. */
	@Test
	public void hierarchyNodesNameTheirModelForThePage() throws Exception {
		// N refines M and C declares a constant, so the hierarchies span M, N and C.
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", MACHINE, "C.buc", "context C\n"
				+ "constants max = 2\n", "N.bum", "machine N\nrefines M\n"), "M.bum");
		final String events = svg(animator, "event_hierarchy");
		// (?s) lets .* cross line breaks. The node group must carry the class "node event" and be
		// titled by the event qualified by its machine, M.inc.
		assertTrue(events, events.matches("(?s).*<g id=\"node\\d+\" class=\"node event\">\\s*<title>M\\.inc</title>.*"));
		final String identifiers = svg(animator, "variable_hierarchy");
		// A constant is titled by its context, C.max.
		assertTrue(identifiers, identifiers.matches("(?s).*class=\"node identifier\">\\s*<title>C\\.max</title>.*"));
		final Method models = GraphViewPart.class.getDeclaredMethod("modelNamesAsJson");
		models.setAccessible(true);
		// Invoked with no object, so the method is static. Machines M and N are expected before
		// context C.
		assertEquals("[\"M\",\"N\",\"C\"]", models.invoke(null));
	}

	private static String svg(final Animator animator, final String command) throws Exception {
		GetCommandsCommand.CommandInfo info = null;
		for (GetCommandsCommand.CommandInfo c : GetCommandsCommand.getCommands(animator, GetCommandsCommand.Category.DOT,
				animator.getCurrentState().getId())) {
			// Keeps the last command with the given command string. If none matches, info stays
			// null.
			info = c.getCommand().equals(command) ? c : info;
		}
		final Method compute = GraphViewPart.class.getDeclaredMethod("computeGraph", Animator.class, String.class,
				GetCommandsCommand.CommandInfo.class, java.util.List.class, String.class, Runnable.class,
				IProgressMonitor.class);
		compute.setAccessible(true);
		final Object graph;
		try {
			// The arguments follow the declared parameter types: animator, state id, command info,
			// an empty list, the command's name, a no-op callback and a progress monitor.
			graph = compute.invoke(null, animator, animator.getCurrentState().getId(), info, Collections.emptyList(),
					info.getName(), (Runnable) () -> { }, new NullProgressMonitor());
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper, so a failure shows the computation's own message and
			// cause.
			throw new AssertionError(e.getCause().getMessage(), e.getCause());
		}
		final Field svg = graph.getClass().getDeclaredField("svg");
		svg.setAccessible(true);
		// String.valueOf turns a missing SVG into the text "null", which then fails the contains
		// checks.
		return String.valueOf(svg.get(graph));
	}
}
