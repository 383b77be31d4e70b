package de.brarotro.ui.table;

import de.brarotro.logging.Logger;
import de.brarotro.ui.TableSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Lists the tables that are contributed via the {@code de.brarotro.ui.tables}
 * extension point. The tables are grouped by their {@code group} attribute
 * into dropdown buttons, each table being an item of its group's menu.
 */
final class CustomTables {

	/** The extension point providing the tables. */
	static final String EXTENSION_POINT = "de.brarotro.ui.tables";

	/** Called when a custom table is chosen. */
	interface Handler {
		/**
		 * Receives the table whose menu item was selected.
		 */
		void run(CustomTable table);
	}

	/**
	 * A contributed table. The extension attributes are read from the
	 * configuration element, the source is only loaded on demand.
	 */
	static final class CustomTable {

		private final IConfigurationElement element;

		private TableSource source;

		CustomTable(IConfigurationElement element) {
			this.element = element;
		}

		String getId() {
			return element.getAttribute("id");
		}

		String getName() {
			return element.getAttribute("name");
		}

		String getDescription() {
			return element.getAttribute("description");
		}

		/** The group of buttons this table belongs to, or {@code null}. */
		String getGroup() {
			return element.getAttribute("group");
		}

		/** The source of this table, created on first use; {@code null} if it could not be created. */
		synchronized TableSource getSource() {
			// Synchronized so that concurrent callers create the source at most once.
			if (source == null) {
				try {
					source = (TableSource) element.createExecutableExtension("class");
				} catch (CoreException | ClassCastException e) {
					Logger.notifyUser("Could not create the table " + getName(), e);
				}
			}
			return source;
		}
	}

	/** The table with the given id, or {@code null} if no such table is contributed. */
	static CustomTable find(String id) {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(EXTENSION_POINT)) {
			// Only "table" elements are matched; id must not be null. Each call returns a new
			// CustomTable, so a source created earlier is not shared.
			if ("table".equals(element.getName()) && id.equals(element.getAttribute("id"))) {
				return new CustomTable(element);
			}
		}
		return null;
	}

	private CustomTables() {
		// utility class
	}

	/** @return {@code true} iff any table is contributed */
	static boolean addTo(IToolBarManager toolBar, Handler handler) {
		// group the tables by their group attribute, keeping the order
		Map<String, List<CustomTable>> groups = new LinkedHashMap<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(EXTENSION_POINT)) {
			if ("table".equals(element.getName())) {
				CustomTable table = new CustomTable(element);
				// Tables without a group join any table whose group is explicitly "Other".
				String group = table.getGroup() == null ? "Other" : table.getGroup();
				List<CustomTable> tables = groups.get(group);
				if (tables == null) {
					tables = new ArrayList<>();
					groups.put(group, tables);
				}
				tables.add(table);
			}
		}

		// one dropdown button per group of tables
		for (Map.Entry<String, List<CustomTable>> group : groups.entrySet()) {
			toolBar.add(createGroupAction(group.getKey(), group.getValue(), handler));
		}
		// False means no button was added to the tool bar.
		return !groups.isEmpty();
	}

	/**
	 * The dropdown button showing the tables of one group. Clicking the
	 * button opens the menu listing the tables below it.
	 */
	private static Action createGroupAction(String label, List<CustomTable> tables, Handler handler) {
		Action action = new Action(label, IAction.AS_DROP_DOWN_MENU) {

			@Override
			public void runWithEvent(Event event) {
				// Only a click on the tool item opens the menu; events from other widgets are
				// ignored.
				if (event.widget instanceof ToolItem) {
					ToolItem item = (ToolItem) event.widget;
					Menu menu = getMenuCreator().getMenu(item.getParent());
					Rectangle bounds = item.getBounds();
					// Places the menu just below the button, converted to display coordinates.
					menu.setLocation(item.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
					menu.setVisible(true);
				}
			}
		};
		action.setToolTipText(label + " tables");
		action.setMenuCreator(new IMenuCreator() {

			private Menu menu;

			@Override
			public Menu getMenu(Control parent) {
				// The menu is rebuilt on every request and the previous one disposed, so at most
				// one menu per action is alive.
				dispose();
				menu = new Menu(parent);
				for (CustomTable table : tables) {
					MenuItem item = new MenuItem(menu, SWT.PUSH);
					item.setText(table.getName());
					item.setToolTipText(table.getDescription());
					item.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							handler.run(table);
						}
					});
				}
				return menu;
			}

			@Override
			public Menu getMenu(Menu parent) {
				// No submenu form is offered.
				return null;
			}

			@Override
			public void dispose() {
				if (menu != null && !menu.isDisposed()) {
					menu.dispose();
				}
				// Cleared so that repeated dispose calls do nothing.
				menu = null;
			}
		});
		return action;
	}
}
