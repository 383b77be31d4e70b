package de.brarotro.ui;

import de.brarotro.core.Animator;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewSite;

/**
 * The toolbar area of a command view: one dropdown button per command group, each letting the
 * user click a command of that group.
 *
 * <p>
 * Only the things specific to one view are parameters: which groups to show (and the label a group
 * gets there), and which commands to hide. The rest of a command's presentation -- whether it is
 * greyed out, its tooltip -- is carried in the {@link GetCommandsCommand.CommandInfo} entries this
 * class receives.
 *
 * <p>
 * The available commands are computed freshly for the current state, coalescing quickly successive
 * updates into a single one.
 */
public final class CommandMenus {

	/**
	 * Handles clicks on entries of the dropdown buttons.
	 */
	public interface Handler {
		void run(GetCommandsCommand.CommandInfo command);
	}

	/** The toolbar group marker after which the group buttons are placed. */
	private static final String GROUP_MARKER = "de.brarotro.ui.commandMenus";

	/** The coalescing window of the update job, in milliseconds. */
	private static final long UPDATE_DELAY_MS = 300;

	private final IViewSite site;
	private final String idPrefix;
	private final String kind;
	private final Map<String, String> groupLabels;
	private final Set<String> hiddenGroups;
	private final Set<String> hiddenCommands;
	private final Handler handler;

	private final List<Action> groupActions = new ArrayList<>();
	private List<GetCommandsCommand.CommandInfo> commands = Collections.emptyList();
	private Job updateJob;
	/**
	 * Volatile because it is read from job threads and from the UI thread without the lock.
	 */
	private volatile boolean disposed;

	/**
	 * @param site the view's site, whose toolbar the groups are added to
	 * @param idPrefix an id prefix making the action ids unique
	 * @param kind the English name of the commands, used in tooltips and the job name
	 * @param groupLabels the label of known groups, in the desired order; only groups with shown
	 *            commands get a button
	 * @param hiddenGroups groups whose commands are not shown at all
	 * @param hiddenCommands internal names of commands which are not shown
	 * @param handler executes the clicked commands
	 */
	public CommandMenus(IViewSite site, String idPrefix, String kind, Map<String, String> groupLabels, Set<String> hiddenGroups, Set<String> hiddenCommands,
			Handler handler) {
		this.site = site;
		this.idPrefix = idPrefix;
		this.kind = kind;
		this.groupLabels = groupLabels;
		this.hiddenGroups = hiddenGroups;
		this.hiddenCommands = hiddenCommands;
		this.handler = handler;
	}

	/**
	 * Adds the marker after which the group buttons are placed by {@link #setCommands(List)}.
	 */
	public void addTo(final IToolBarManager toolBar) {
		toolBar.add(new Separator(GROUP_MARKER));
	}

	/**
	 * The commands last set, including the hidden ones.
	 */
	public List<GetCommandsCommand.CommandInfo> getCommands() {
		return commands;
	}

	/** The command with the given name, or {@code null} if there is none. */
	public GetCommandsCommand.CommandInfo find(final String command) {
		for (final GetCommandsCommand.CommandInfo c : commands) {
			if (c.getCommand().equals(command)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Shows the given commands.
	 */
	public void setCommands(final List<GetCommandsCommand.CommandInfo> commands) {
		// Kept unfiltered, so getCommands() and find() still see commands that this view hides.
		this.commands = commands;

		final IToolBarManager toolBar = site.getActionBars().getToolBarManager();
		// Drops the previous buttons before adding new ones; without this, every update would add
		// another set of buttons.
		for (final Action action : groupActions) {
			toolBar.remove(action.getId());
		}
		groupActions.clear();

		// Collect the commands of the shown groups; the labelled groups come first, in the
		// order of the labels, followed by unknown groups in the order they appear.
		final Map<String, List<GetCommandsCommand.CommandInfo>> groups = new LinkedHashMap<>();
		// Adding the labelled groups first fixes their order in the map. Groups that end up empty
		// are skipped below, so a label alone never makes a button.
		for (final String group : groupLabels.keySet()) {
			groups.put(group, new ArrayList<>());
		}
		for (final GetCommandsCommand.CommandInfo command : commands) {
			// Hidden commands are left out of the menus only; find() still returns them.
			if (hiddenGroups.contains(command.getGroup()) || hiddenCommands.contains(command.getCommand())) {
				continue;
			}
			List<GetCommandsCommand.CommandInfo> list = groups.get(command.getGroup());
			if (list == null) {
				list = new ArrayList<>();
				groups.put(command.getGroup(), list);
			}
			list.add(command);
		}

		for (final Map.Entry<String, List<GetCommandsCommand.CommandInfo>> group : groups.entrySet()) {
			if (group.getValue().isEmpty()) {
				continue;
			}
			final Action action = createGroupAction(group.getKey(), group.getValue());
			groupActions.add(action);
			toolBar.appendToGroup(GROUP_MARKER, action);
		}

		// Forces the toolbar to lay out again, so removed and added buttons show at once.
		toolBar.update(true);
		site.getActionBars().updateActionBars();
	}

	/**
	 * Computes the available commands of the given category for the current state in the
	 * background and shows them. Quickly successive calls are coalesced into a single update.
	 */
	public synchronized void updateForCurrentState(final GetCommandsCommand.Category category) {
		if (disposed) {
			return;
		}
		// Coalescing: each call cancels the pending job and schedules a new one 300 ms ahead, so
		// only the last of a quick burst computes. A job already running sees the cancel through
		// monitor.isCanceled().
		if (updateJob != null) {
			updateJob.cancel();
		}
		updateJob = new Job("ProB: available " + kind) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				final Animator animator = Animator.getAnimator();
				// With no machine loaded, nothing is computed and the shown commands stay as they
				// are.
				if (monitor.isCanceled() || !animator.isMachineLoaded()) {
					return Status.CANCEL_STATUS;
				}
				final State state = animator.getCurrentState();

				final List<GetCommandsCommand.CommandInfo> loaded;
				try {
					// Without a current state, the commands are asked for the "root" state.
					loaded = GetCommandsCommand.getCommands(animator, category, state == null ? "root" : state.getId());
				} catch (final ProBException e) {
					return new Status(IStatus.ERROR, ProbUiPlugin.PLUGIN_ID, "Could not list the available " + kind, e);
				}
				// Checked again after the possibly slow call, so a superseded result never
				// replaces a newer one.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				final Display display = Display.getDefault();
				if (!display.isDisposed()) {
					// setCommands touches widgets, so it must run on the UI thread. disposed is
					// checked again there because dispose() may run after this job finishes.
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!disposed) {
								setCommands(loaded);
							}
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		// A system job does not appear in the progress views.
		updateJob.setSystem(true);
		updateJob.schedule(UPDATE_DELAY_MS);
	}

	/**
	 * Stops updating and cancels the pending update job.
	 */
	public synchronized void dispose() {
		disposed = true;
		if (updateJob != null) {
			updateJob.cancel();
		}
	}

	private Action createGroupAction(final String group, final List<GetCommandsCommand.CommandInfo> groupCommands) {
		final String label = groupLabel(group);
		final Action action = new Action(label, IAction.AS_DROP_DOWN_MENU) {
			@Override
			public void runWithEvent(final Event event) {
				// The menu opens only when the button itself is clicked, because it is placed
				// relative to the tool item.
				if (!(event.widget instanceof ToolItem)) {
					return;
				}
				final ToolItem item = (ToolItem) event.widget;
				final Menu menu = getMenuCreator().getMenu(item.getParent());
				final Rectangle bounds = item.getBounds();
				// Places the menu just below the button: the item's bottom-left corner, converted
				// to display coordinates.
				menu.setLocation(item.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
				menu.setVisible(true);
			}
		};
		// The group name makes the id unique among this view's buttons. setCommands removes
		// buttons by this id.
		action.setId(idPrefix + ".group." + group);
		action.setToolTipText(label + " " + kind);
		action.setMenuCreator(new IMenuCreator() {
			private Menu menu;

			@Override
			public Menu getMenu(final Control parent) {
				// Each opening builds a fresh menu from the current commands. The previous one is
				// disposed first so menus do not pile up.
				dispose();
				menu = new Menu(parent);
				for (final GetCommandsCommand.CommandInfo command : groupCommands) {
					final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
					String text = command.getName();
					// Unavailable commands stay listed but disabled, with the reason appended to
					// their text.
					if (!command.isAvailable()) {
						text += "  (" + command.getUnavailableReason() + ")";
					}
					menuItem.setText(text);
					menuItem.setEnabled(command.isAvailable());
					menuItem.setToolTipText(command.getDescription());
					menuItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(final SelectionEvent e) {
							handler.run(command);
						}
					});
				}
				return menu;
			}

			@Override
			public Menu getMenu(final Menu parent) {
				// The group menus are not shown as submenus.
				return null;
			}

			@Override
			public void dispose() {
				if (menu != null && !menu.isDisposed()) {
					menu.dispose();
				}
				menu = null;
			}
		});
		return action;
	}

	/**
	 * The view's label for the group if available, and otherwise the group name with a trailing
	 * "_info" or "_visualisation" removed, split at underscores and each word capitalised.
	 */
	private String groupLabel(final String group) {
		final String label = groupLabels.get(group);
		if (label != null) {
			return label;
		}
		final StringBuilder result = new StringBuilder();
		// Examples: "model_checking_info" becomes "Model Checking". "a__b" becomes "A B", because
		// the empty words from repeated underscores are skipped.
		for (final String word : group.replaceFirst("_(info|visualisation)$", "").split("_")) {
			if (word.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return result.toString();
	}
}
