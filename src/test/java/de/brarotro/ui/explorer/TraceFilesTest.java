/*
 * Saves a three-step random trace of a counter machine and checks how trace files of a model are
 * found, named, numbered, summarised and replayed. It also checks that numbered names sort by
 * number, and that a truncated JSON file yields a summary error rather than an exception.
 */
package de.brarotro.ui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eventb.core.EventBModel;
import org.eventb.core.IEventBRoot;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.ExecuteRandomStepsCommand;
import de.brarotro.core.command.ReplayJsonTraceCommand;
import de.brarotro.core.command.SaveTraceCommand;
import de.brarotro.ui.ModelFiles;

public class TraceFilesTest {

	@Test
	public void savedTraceIsListedSummarisedAndReplaysToTheSameState() throws Exception {
		final IProject project = ModelFiles.project("M.bum", "machine M\nvariables x\ninit x := 0\n"
				+ "event inc\n  when x < 9\n  then x := x + 1\n");
		final Animator animator = ModelFiles.load(project, "M.bum");
		final IEventBRoot root = EventBModel.rootOf(project.getFile("M.bum"));
		// The guard x < 9 keeps inc enabled for all three steps.
		ExecuteRandomStepsCommand.execute(animator, 3, null);
		// The state id that the replay must reach again.
		final String state = animator.getCurrentState().getId();
		// The first unused numbered name, here M_1.
		final IFile file = TraceFiles.nextFreeFile(root);
		// The folder for traces may not exist yet, so it is created before saving.
		Files.createDirectories(file.getLocation().toFile().toPath().getParent());
		SaveTraceCommand.saveCurrentTrace(animator, "M.bum", "three steps", file.getLocation().toFile());

		assertEquals(Collections.singletonList(file), TraceFiles.of(root));
		assertEquals("M_1", TraceFiles.displayName(file));
		// M_1 is now taken, so the next free name is M_2.
		assertEquals("M_2.prob2trace", TraceFiles.nextFreeFile(root).getName());
		final TraceFiles.Summary summary = TraceFiles.summary(file);
		assertEquals(null, summary.error);
		assertEquals(3, summary.steps);
		assertEquals("three steps", summary.description);

		// A fresh load, so the replay has to walk the saved steps again to reach the recorded
		// state.
		ModelFiles.load(project, "M.bum");
		final ReplayJsonTraceCommand.Result result = ReplayJsonTraceCommand.replay(animator, file.getLocation().toFile());
		assertTrue(result.isPerfect());
		assertEquals(state, animator.getCurrentState().getId());

		// numbered traces sort by their number, not by the digit in the extension
		Files.writeString(file.getLocation().toFile().toPath().resolveSibling("M_10.prob2trace"), "{}");
		Files.writeString(file.getLocation().toFile().toPath().resolveSibling("M_2.prob2trace"), "{}");
		// M_10 after M_2 shows numeric order. The stub files only need to exist to be listed.
		assertEquals(List.of("M_1", "M_2", "M_10"), TraceFiles.of(root).stream().map(TraceFiles::displayName).collect(Collectors.toList()));
	}

	@Test
	public void brokenTraceFileTellsWhy() throws Exception {
		// The JSON is cut off after the opening bracket, so reading it fails and the summary
		// carries the reason.
		final IProject project = ModelFiles.project("T.prob2trace", "{\"transitionList\": [");
		assertNotNull(TraceFiles.summary(project.getFile("T.prob2trace")).error);
	}
}
