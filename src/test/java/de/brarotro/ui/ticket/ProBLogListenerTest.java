/*
 * Feeds statuses to ProBLogListener and finds its dialogs among the display's open shells. It
 * checks that only the problems meant for the user appear, all in a single ProB Problem dialog
 * that gains a row for a later warning instead of opening again.
 */
package de.brarotro.ui.ticket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

import de.brarotro.ui.Ui;

public class ProBLogListenerTest {
	private static final String PLUGIN = "de.brarotro.ui";

	@Test
	public void errorsAndWarningsOpenOneProblemDialog() throws Exception {
		final ProBLogListener listener = new ProBLogListener();
		// The info status and the error with code 1 never show up in the rows; only Could not load
		// M opens the dialog.
		listener.logging(new Status(IStatus.INFO, PLUGIN, "ProB UI started"), PLUGIN);
		listener.logging(new Status(IStatus.ERROR, PLUGIN, 1, "not for the user", null), PLUGIN);
		listener.logging(new Status(IStatus.ERROR, PLUGIN, "Could not load M"), PLUGIN);
		Ui.spinUntil(() -> dialogs().size() == 1);
		// A warning that arrives while the dialog is open adds a second row rather than a second
		// dialog.
		listener.logging(new Status(IStatus.WARNING, PLUGIN, "M has no events"), PLUGIN);
		Ui.spinUntil(() -> rows().size() == 2);
		assertEquals(List.of("Could not load M", "M has no events"), rows());
		assertEquals(1, dialogs().size());
		// The dialog is closed so that it does not stay among the display's shells.
		dialogs().get(0).close();
	}

	private static List<Shell> dialogs() {
		return Arrays.stream(Display.getDefault().getShells()).filter(s -> s.getText().equals("ProB Problem"))
				.collect(Collectors.toList());
	}

	private static List<String> rows() {
		final List<String> rows = new ArrayList<>();
		// The first Table in the dialog holds one item per problem, with the message as the item's
		// text.
		for (TableItem item : Ui.widgets(dialogs().get(0), Table.class).get(0).getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}
}
