package de.brarotro.ui.eventb;

import de.brarotro.core.Animator;
import de.brarotro.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The errors and warnings of a Rodin project, as reported by its problem
 * markers (the ones the Problems view shows). Errors and warnings are counted
 * separately; each problem line carries the name of the file it comes from.
 * The counts can be pushed to the animator and the problems can be shown to
 * the user in a non-modal notice.
 */
public final class ProjectProblems {

	private static final String PROBLEMS_VIEW = "org.eclipse.ui.views.ProblemView";

	/** The checked project. */
	public final IProject project;
	/** Number of error markers. */
	public final int errors;
	/** Number of warning markers. */
	public final int warnings;
	/** Rendered problem lines, errors before warnings. */
	public final List<String> lines;
	/** Source file name of each line (for grouping). */
	private final List<String> files;

	/**
	 * lines and files are parallel lists. Indices 0 to errors-1 hold errors and the rest hold
	 * warnings; details relies on this split.
	 */
	private ProjectProblems(final IProject project, final int errors,
			final int warnings, final List<String> lines,
			final List<String> files) {
		this.project = project;
		this.errors = errors;
		this.warnings = warnings;
		this.lines = lines;
		this.files = files;
	}

	/**
	 * Collects the current error and warning markers of the given project.
	 * Never throws: unreadable markers simply do not count.
	 */
	public static ProjectProblems of(final IProject project) {
		final List<String> errs = new ArrayList<String>();
		final List<String> warns = new ArrayList<String>();
		final List<String> errFiles = new ArrayList<String>();
		final List<String> warnFiles = new ArrayList<String>();
		try {
			// Includes problem subtypes on every resource in the project, however deeply nested.
			for (final IMarker marker : project.findMarkers(
					IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
				// Markers without a severity default to 0, which is SEVERITY_INFO, so they land in
				// neither list and are not counted.
				final int severity = marker.getAttribute(IMarker.SEVERITY, 0);
				final String file = marker.getResource().getName();
				final String line = file + ": "
						+ marker.getAttribute(IMarker.MESSAGE, "unknown problem");
				if (severity == IMarker.SEVERITY_ERROR) {
					errs.add(line);
					errFiles.add(file);
				} else if (severity == IMarker.SEVERITY_WARNING) {
					warns.add(line);
					warnFiles.add(file);
				}
			}
		} catch (final CoreException e) {
			// markers unreadable: leave the counts at zero
		}
		// Errors go first so the warnings start at index errors.
		final List<String> allLines = new ArrayList<String>(errs);
		allLines.addAll(warns);
		final List<String> allFiles = new ArrayList<String>(errFiles);
		allFiles.addAll(warnFiles);
		return new ProjectProblems(project, errs.size(), warns.size(),
				allLines, allFiles);
	}

	/** Whether the project has no errors and no warnings. */
	public boolean isEmpty() {
		return errors == 0 && warnings == 0;
	}

	/** Publishes the counts to the animator. */
	public void storeInAnimator() {
		Animator.getAnimator().setRodinProjectProblems(errors, warnings);
	}

	/**
	 * The human-readable count line, e.g. "Project has 1 error and 2 warnings!".
	 */
	public static String summary(final int errors, final int warnings) {
		if (errors > 0 && warnings > 0) {
			return "Project has " + count(errors, "error") + " and "
					+ count(warnings, "warning") + "!";
		}
		if (errors > 0) {
			return "Project has " + count(errors, "error") + "!";
		}
		if (warnings > 0) {
			return "Project has " + count(warnings, "warning") + "!";
		}
		return "Project has no errors or warnings";
	}

	private static String count(final int n, final String noun) {
		return n + " " + noun + (n == 1 ? "" : "s");
	}

	/**
	 * The problem lines for the notice dialog, grouped like the Problems view
	 * (Errors before Warnings, per-file messages nested under the file) but
	 * capped at {@code max} lines.
	 */
	public String details(final int max) {
		final StringBuilder sb = new StringBuilder();
		appendGroup(sb, "Errors", 0, errors, max);
		// Warnings get whatever budget the errors leave. With max 100, 30 errors leave 70 warning
		// lines; 130 errors leave none, and the warnings group is skipped.
		appendGroup(sb, "Warnings", errors, lines.size(), max - Math.min(errors, max));
		// This counts lines, not file headings. With 130 lines and max 100 it adds "... and 30
		// more".
		if (lines.size() > max) {
			sb.append("... and ").append(lines.size() - max)
					.append(" more (see the Problems view)\n");
		}
		return sb.toString();
	}

	private void appendGroup(final StringBuilder sb, final String title,
			final int from, final int to, final int max) {
		// The title shows the group's full count even when fewer lines fit below it.
		if (from >= to || max <= 0) {
			return;
		}
		sb.append(title).append(" (").append(to - from).append("):\n");
		// The insertion order keeps files in the order they first appear. Non-adjacent messages
		// from the same file are merged under one heading.
		final Map<String, List<String>> byFile = new LinkedHashMap<String, List<String>>();
		for (int i = from; i < to; i++) {
			List<String> messages = byFile.get(files.get(i));
			if (messages == null) {
				messages = new ArrayList<String>();
				byFile.put(files.get(i), messages);
			}
			// strip the "file: " prefix, the file heading carries it once
			messages.add(lines.get(i).substring(files.get(i).length() + 2));
		}
		// Only messages count toward max; file headings do not.
		int shown = 0;
		for (final Map.Entry<String, List<String>> entry : byFile.entrySet()) {
			// Stops before printing a heading that would have no messages under it.
			if (shown >= max) {
				break;
			}
			sb.append("  ").append(entry.getKey()).append(":\n");
			for (final String message : entry.getValue()) {
				if (shown++ >= max) {
					break;
				}
				sb.append("    ").append(message).append('\n');
			}
		}
	}

	/**
	 * Tells the user about the project's errors/warnings in a single,
	 * non-modal notice, whether there are some (with a button that opens the
	 * Problems view) or none any more (a short confirmation, no button).
	 */
	public void notifyUser() {
		// With nothing to show, the notice gets no details and no button.
		if (isEmpty()) {
			Logger.notifyUserNonModal("Project " + project.getName()
					+ " has no errors or warnings (any more). Double-click"
					+ " the State view's label to reload the animation.", null);
			return;
		}
		Logger.notifyUserNonModal(
				summary(errors, warnings).replace("Project",
						"Project " + project.getName()).replace("!", ".")
						+ " This can lead to unexpected behaviour when"
						+ " animating with ProB (e.g. missing variables).",
				details(100), "Show Problems View", new Runnable() {
					public void run() {
						showProblemsView();
					}
				});
	}

	/** Opens the Problems view so the markers can be shown. */
	public static void showProblemsView() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		final IWorkbenchPage page = window.getActivePage();
		if (page == null) {
			return;
		}
		try {
			page.showView(PROBLEMS_VIEW);
		} catch (final PartInitException e) {
			Logger.notifyUser("Could not open the Problems view", e);
		}
	}
}
