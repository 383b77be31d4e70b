package de.brarotro.ui.graph;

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

	/** The view's own job: the animator's dot output laid out by GraphViz into SVG. */
	@Test
	public void stateSpaceIsDrawnAsSvg() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", "machine M\nvariables x\n"
				+ "init x := 0\nevent inc\n  when x < 2\n  then x := x + 1\n"), "M.bum");
		final String state = animator.getCurrentState().getId();
		GetCommandsCommand.CommandInfo stateSpace = null;
		for (GetCommandsCommand.CommandInfo info : GetCommandsCommand.getCommands(animator,
				GetCommandsCommand.Category.DOT, state)) {
			if (info.getCommand().equals("state_space")) {
				stateSpace = info;
			}
		}
		final Method compute = GraphViewPart.class.getDeclaredMethod("computeGraph", Animator.class, String.class,
				GetCommandsCommand.CommandInfo.class, java.util.List.class, String.class, Runnable.class,
				IProgressMonitor.class);
		compute.setAccessible(true);
		final Object graph;
		try {
			graph = compute.invoke(null, animator, state, stateSpace, Collections.emptyList(), "State Space",
					(Runnable) () -> { }, new NullProgressMonitor());
		} catch (InvocationTargetException e) {
			throw new AssertionError(e.getCause().getMessage(), e.getCause());
		}
		final Field svg = graph.getClass().getDeclaredField("svg");
		svg.setAccessible(true);
		assertTrue(String.valueOf(svg.get(graph)).contains("<svg"));
	}
}
