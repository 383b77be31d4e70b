/*
 * Checks that changing the preferences of the state-space graph in its dialog reaches the
 * animator. The test flips every check box and presses OK from a timer queued before the dialog
 * opens. It then waits for the refresh callback and expects DOT_COLOURS to hold the opposite of
 * its earlier value.
 */
package de.brarotro.ui;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.GetCommandsCommand;

public class CommandPreferencesDialogTest {
	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void changedPreferenceOfAGraphReachesTheAnimator() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", "machine M\nvariables x\ninit x := 0\n"),
				"M.bum");
		GetCommandsCommand.CommandInfo graph = null;
		// Keeps the last command whose command string is state_space.
		for (GetCommandsCommand.CommandInfo command : GetCommandsCommand.getCommands(animator,
				GetCommandsCommand.Category.DOT, animator.getCurrentState().getId())) {
			graph = command.getCommand().equals("state_space") ? command : graph;
		}
		// Read before the dialog opens, so the assertion holds whichever way the default is set.
		final boolean colours = Boolean.parseBoolean(animator.getPreferences().get("DOT_COLOURS"));
		// Queued before open because the dialog runs its own event loop. The timer callback
		// toggles the boxes and confirms from inside that loop.
		Ui.onNextShell(dialog -> {
			for (Button button : Ui.widgets(dialog, Button.class)) {
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(!button.getSelection());
				}
			}
			Ui.widgets(dialog, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get()
					.notifyListeners(SWT.Selection, null);
		});
		// A one-element array, so the callback lambda can set it and spinUntil can poll it.
		final boolean[] refreshed = { false };
		CommandPreferencesDialog.open(shell, graph.getName(), graph.getPreferences(), () -> refreshed[0] = true);
		Ui.spinUntil(() -> refreshed[0]);
		assertEquals(Boolean.toString(!colours), animator.getPreferences().get("DOT_COLOURS"));
	}
}
