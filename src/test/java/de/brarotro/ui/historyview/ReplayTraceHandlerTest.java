/*
 * Checks how a replay result is shown. A perfect replay writes one line to the status line. A
 * replay against a changed machine opens a dialog with a summary label, a step table and a details
 * text. The test saves a four-step trace, rewrites the guard so inc can never fire, reloads the
 * project and replays the trace again.
 */
package de.brarotro.ui.historyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.ExecuteRandomStepsCommand;
import de.brarotro.core.command.ReplayJsonTraceCommand;
import de.brarotro.core.command.SaveTraceCommand;
import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.Ui;

public class ReplayTraceHandlerTest {
	/**
	 * The guard x < 9 keeps inc enabled for all four saved steps.
	 */
	private static final String COUNTER = "machine M\nvariables x\ninit x := 0\nevent inc\n  when x < 9\n  then x := x + 1\n";

	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void traceThatNoLongerFitsIsReportedStepByStep() throws Exception {
		final IProject project = ModelFiles.project("M.bum", COUNTER);
		final Animator animator = ModelFiles.load(project, "M.bum");
		ExecuteRandomStepsCommand.execute(animator, 4, null);
		// The trace is saved next to the machine in the project directory.
		final File file = new File(project.getLocation().toFile(), "M.prob2trace");
		SaveTraceCommand.saveCurrentTrace(animator, "M.bum", "", file);

		final List<String> messages = new ArrayList<>();
		final IStatusLineManager statusLine = (IStatusLineManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IStatusLineManager.class }, (proxy, m, args) -> messages.add((String) args[0]));
		ReplayTraceHandler.showResult(shell, statusLine, file, ReplayJsonTraceCommand.replay(animator, file), null);
		assertEquals(List.of("Replayed 4 of 4 steps of M.prob2trace (perfect replay)."), messages);

		// x < 0 never holds for x starting at 0, so no inc step of the trace can be replayed on
		// the reloaded model.
		Files.writeString(project.getLocation().toFile().toPath().resolve("M.bum"), COUNTER.replace("x < 9", "x < 0"));
		ModelFiles.load(project, "M.bum");
		final ReplayJsonTraceCommand.Result result = ReplayJsonTraceCommand.replay(animator, file);
		final List<String> shown = new ArrayList<>();
		// Set before showResult so it runs once the dialog opens. It collects the label texts,
		// columns 0, 3 and 5 of each table row, and the first text field.
		Ui.onNextShell(dialog -> {
			Ui.widgets(dialog, Label.class).forEach(label -> shown.add(label.getText()));
			for (TableItem item : Ui.widgets(dialog, Table.class).get(0).getItems()) {
				shown.add(item.getText(0) + " | " + item.getText(3) + " | " + item.getText(5));
			}
			shown.add(Ui.widgets(dialog, Text.class).get(0).getText());
		});
		ReplayTraceHandler.showResult(shell, statusLine, file, result, null);
		final int replayed = result.getReplayedSteps();
		assertTrue(shown.toString(), shown.contains("Replayed " + replayed + " of 4 steps of M.prob2trace (partial replay)."
				+ "\n\nHow the steps of the trace file were replayed:"));
		// Rows are numbered from 1, so the step after the last replayed one is the failed one.
		final String failed = (replayed + 1) + " | failed | inc is not enabled in state ";
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith(failed)));
		// Step 4, the last, is listed as not replayed with an empty reason column.
		assertTrue(shown.toString(), shown.contains("4 | not replayed | "));
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Step " + (replayed + 1) + ": inc is not enabled")));
		// Only the first, perfect replay wrote to the status line.
		assertEquals(1, messages.size());
	}
}
