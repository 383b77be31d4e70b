package de.brarotro.ui.console;

import de.brarotro.core.Animator;
import de.brarotro.core.command.GetCommandsCommand;
import de.brarotro.core.domainobjects.State;
import de.brarotro.exceptions.ProBException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Backend support for the {@code :table}/{@code :graph} console commands: helpers for fetching the
 * viewer plugins available in the current state and turning them into content assist proposals.
 * Prefetching is done in a background job.
 */
final class ViewCommands {

	private static final Pattern COMMAND = Pattern.compile("^\\s*[:∈](graph|table)\\s");

	/**
	 * Matches only when the text ends right after the opening quote.
	 */
	private static final Pattern NAME_START = Pattern.compile("^\\s*[:∈](graph|table)\\s+\"$");

	private static final Map<GetCommandsCommand.Category, List<GetCommandsCommand.CommandInfo>> CACHE = new ConcurrentHashMap<>();

	private static final Set<GetCommandsCommand.Category> LOADING = ConcurrentHashMap.newKeySet();

	/** Counts the calls of clear, so a fetch that was running during one does not fill the cache. */
	private static final AtomicInteger GENERATION = new AtomicInteger();

	private ViewCommands() {
		// static helpers only
	}

	static GetCommandsCommand.Category category(final boolean table) {
		return table ? GetCommandsCommand.Category.TABLE : GetCommandsCommand.Category.DOT;
	}

	/** Drops all cached suggestion lists. */
	static void clear() {
		GENERATION.incrementAndGet();
		CACHE.clear();
	}

	/** Fetches the available commands of the given category from the current animation state. */
	static List<GetCommandsCommand.CommandInfo> load(final GetCommandsCommand.Category category)
			throws ProBException {
		final int generation = GENERATION.get();
		final Animator animator = Animator.getAnimator();
		final State state = animator.getCurrentState();
		// Falls back to "root" when there is no current state.
		final List<GetCommandsCommand.CommandInfo> commands = GetCommandsCommand.getCommands(animator,
				category, state == null ? "root" : state.getId());
		// Direct calls fill the cache too, not only the background job, unless it was cleared since.
		if (generation == GENERATION.get()) {
			CACHE.put(category, commands);
		}
		return commands;
	}

	/** Starts a background fetch of the available commands matching
	 * the category in the given command line. */
	static void prefetchFor(final String input) {
		final Matcher m = COMMAND.matcher(input);
		if (!m.find()) {
			return;
		}
		final GetCommandsCommand.Category category = category(m.group(1).equals("table"));
		// LOADING.add is checked last, so a slot is claimed only when a job is really scheduled.
		// Its false result when a fetch is already running keeps it to one job per category.
		if (!CACHE.containsKey(category) && Animator.getAnimator().isMachineLoaded() && LOADING.add(category)) {
			final Job job = new Job("ProB Console: available "
					+ (category == GetCommandsCommand.Category.TABLE ? "tables" : "graphs")) {
				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					try {
						load(category);
					} catch (final ProBException e) {
						// ignore - proposals simply stay empty
					} finally {
						// Released even when the load fails. CACHE then still lacks the category,
						// so the next prefetch tries again.
						LOADING.remove(category);
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}
	}

	/**
	 * Returns proposals for the command line content preceding the completion position, or
	 * {@code null} if the cursor is not inside the viewer name string. Available commands are
	 * cached per category; an empty array is returned while they are still being loaded.
	 */
	static IContentProposal[] proposals(final String beforeName, final String prefix) {
		final Matcher m = NAME_START.matcher(beforeName);
		if (!m.find()) {
			return null;
		}
		final GetCommandsCommand.Category category = category(m.group(1).equals("table"));
		final List<GetCommandsCommand.CommandInfo> commands = CACHE.get(category);
		// An empty array rather than null, so callers can tell "still loading" apart from "not
		// inside a name".
		if (commands == null) {
			prefetchFor(beforeName);
			return new IContentProposal[0];
		}
		final List<IContentProposal> result = new ArrayList<>();
		for (final GetCommandsCommand.CommandInfo c : commands) {
			final String name = c.getCommand();
			// Prefix matching is case-sensitive. The startsWith check also keeps the substring
			// below within bounds.
			if (!name.startsWith(prefix)) {
				continue;
			}
			final String label = name + "  –  " + c.getName()
					+ (c.isAvailable() ? "" : "  (not available)");
			String description = c.getDescription();
			if (c.getFormulaArguments() > 0) {
				// show the expected usage for commands taking a formula; selecting appends a trailing space
				description += "\nNeeds a formula: :" + m.group(1) + " \"" + name + "\" FORMULA";
			}
			if (!c.isAvailable()) {
				description += "\nNot available: " + c.getUnavailableReason();
			}
			// Inserts only the rest of the name after the typed prefix, then the closing quote,
			// plus a space when a formula follows. For example, prefix "st" and name "state" give
			// ate" as the inserted text.
			result.add(new ContentProposal(name.substring(prefix.length()) + "\""
					+ (c.getFormulaArguments() > 0 ? " " : ""), label, description));
		}
		return result.toArray(new IContentProposal[result.size()]);
	}

	/**
	 * Finds a command by its exact command id, falling back to a case-insensitive match of either
	 * its command id or its display name.
	 */
	static GetCommandsCommand.CommandInfo find(final List<GetCommandsCommand.CommandInfo> commands,
			final String name) {
		for (final GetCommandsCommand.CommandInfo c : commands) {
			if (c.getCommand().equals(name)) {
				return c;
			}
		}
		// An exact id match always wins. Otherwise the first case-insensitive id or display name
		// match in list order is returned.
		for (final GetCommandsCommand.CommandInfo c : commands) {
			if (c.getCommand().equalsIgnoreCase(name) || c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	static List<String> availableNames(final List<GetCommandsCommand.CommandInfo> commands) {
		final List<String> names = new ArrayList<>();
		for (final GetCommandsCommand.CommandInfo c : commands) {
			if (c.isAvailable()) {
				names.add(c.getCommand());
			}
		}
		// Sorted by command id. Unavailable commands are left out.
		Collections.sort(names);
		return names;
	}
}
