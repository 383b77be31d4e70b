/*
 * Runs TableViewPart against real SWT widgets that are put straight into its private fields. It
 * checks both ways the view fills its table: evaluating an expression in the current state of a
 * loaded model, and computing a table contributed under de.brarotro.ui.tables. The results are not
 * there at once, so each test spins the event loop until the status label changes before it reads
 * the column headers and the view's rows field. JUnit makes a new instance for each test, so every
 * test gets its own shell, which is disposed afterwards.
 */
package de.brarotro.ui.table;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.core.command.ExecuteRandomStepsCommand;
import de.brarotro.ui.CommandMenus;
import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.TableSource;
import de.brarotro.ui.Ui;

public class TableViewPartTest {

	/** A table that another plug-in contributes. */
	public static final class Squares implements TableSource {
		@Override
		public Table compute() {
			// The first row is the header, n and n*n; the loop then adds the rows 1/1, 2/4 and
			// 3/9.
			final List<List<String>> rows = new ArrayList<>(List.of(List.of("n", "n*n")));
			for (int n = 1; n <= 3; n++) {
				rows.add(List.of("" + n, "" + n * n));
			}
			// The second argument, squares, is the text that appears after the row count in the
			// status line.
			return new Table(rows, "squares");
		}
	}

	private final Shell shell = new Shell();
	private final TableViewPart view = new TableViewPart();
	private final Label status = new Label(shell, SWT.WRAP);
	private final org.eclipse.swt.widgets.Table table = new org.eclipse.swt.widgets.Table(shell, SWT.VIRTUAL);

	@Before
	public void widgets() throws Exception {
		// The widgets are set into the view's fields by name, without the view building its own
		// controls.
		Ui.set(view, "expressionField", new Text(shell, SWT.SINGLE));
		Ui.set(view, "status", status);
		Ui.set(view, "table", table);
		final IViewSite site = Ui.site();
		final CommandMenus menus = new CommandMenus(site, "test", "tables", Map.of(), Set.of(), Set.of(), c -> { });
		menus.addTo(site.getActionBars().getToolBarManager());
		Ui.set(view, "menus", menus);
	}

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void expressionIsShownAsATableInTheCurrentState() throws Exception {
		final Animator animator = ModelFiles.load(ModelFiles.project("M.bum", "machine M\nvariables x\ninit x := 3\n"), "M.bum");
		// The model starts in an uninitialised root state, so the test steps until initialisation
		// has run and x holds 3.
		while (!animator.getCurrentState().isInitialized()) {
			ExecuteRandomStepsCommand.execute(animator, 1, null);
		}
		view.showExpressionTable("{x, x + 1}");
		Ui.spinUntil(() -> status.getText().contains("rows"));
		assertEquals("{x, x + 1}", table.getColumn(0).getText());
		// The set {x, x + 1} with x = 3 gives one column, headed by the expression text, with the
		// rows 3 and 4.
		assertEquals(List.of(List.of("3"), List.of("4")), Ui.get(view, "rows"));
	}

	@Test
	public void tableOfAnotherPluginIsComputedAndShown() throws Exception {
		final Object token = new Object();
		// A private registry, installed as the default provider, receives two contributions: the
		// UI plug-in's plugin.xml, read from the working directory, and an inline test extension
		// that names Squares as a table.
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		registry.addContribution(new FileInputStream("plugin.xml"), new RegistryContributor("1", "de.brarotro.ui", null, null),
				false, null, null, token);
		registry.addContribution(new ByteArrayInputStream(("<plugin><extension point=\"de.brarotro.ui.tables\">"
				+ "<table id=\"test.squares\" name=\"Squares\" class=\"" + Squares.class.getName() + "\"/>"
				+ "</extension></plugin>").getBytes(StandardCharsets.UTF_8)), new RegistryContributor("2", "test", null, null),
				false, null, null, token);

		view.showCustomTable("test.squares");
		Ui.spinUntil(() -> status.getText().startsWith("Squares: "));
		// The status holds the table name, the number of data rows (the header is not counted) and
		// the text that Squares gave.
		assertEquals("Squares: 3 rows. squares", status.getText());
		assertEquals("n*n", table.getColumn(1).getText());
		// The rows field holds only the three data rows, without the header row.
		assertEquals(new Squares().compute().getRows().subList(1, 4), Ui.get(view, "rows"));
		// An unknown id is reported in the status at once, with no spinning before the assertion.
		view.showCustomTable("test.none");
		assertEquals("There is no table test.none.", status.getText());
	}
}
