/*
 * Creates ProB mapping files for the theories a project uses, across three threads. run reads the
 * theories in a user job and wraps each in an Entry, which records whether its file exists and
 * which axiomatic operators it lacks. choose then shows TheoryMappingDialog on the display thread
 * and, for the chosen entries, schedules a second job. In that job createFiles overwrites, creates
 * or appends to each file from the template in one workspace operation, reports one summary, and
 * opens the changed files in the editor. register makes run the creator that TheoryMappingLinks
 * uses.
 */
package de.brarotro.ui.theorymapping;

import de.brarotro.eventb.translator.TheoryMappingFiles;
import de.brarotro.eventb.translator.TheoryMappingLinks;
import de.brarotro.eventb.translator.TheoryMappingTemplate;
import de.brarotro.logging.Logger;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Does the work behind "create theory mapping files": reads the theories used
 * by a project, asks which ones should get a file, and creates, extends or -
 * when the user asks for it - overwrites each file from the
 * {@link TheoryMappingTemplate}.
 */
public final class CreateTheoryMappingFiles {

	private CreateTheoryMappingFiles() {
	}

	/** One of the theories, with what is already there. */
	public static final class Entry {

		public final TheoryMappingFiles.Theory theory;

		/** Where the file of this theory belongs. */
		public final IFile file;

		public final boolean exists;

		/** The operators and types which the existing file already maps. */
		public final Set<String> mapped;

		/** The operators of the theory which the file does not map. */
		public final List<TheoryMappingFiles.AxiomaticOperator> missing;

		/** Why an existing file can not be read; null for a valid one. */
		public final String readError;

		/**
		 * Everything is computed once, when the reading job builds the entry; createFiles reads
		 * the mapped operators again itself rather than using mapped. A CoreException leaves
		 * mapped empty and keeps the message, so every operator is listed as missing while
		 * needsWork is false.
		 */
		Entry(final TheoryMappingFiles.Theory theory) {
			this.theory = theory;
			file = theory.mappingFile();
			exists = file.exists();
			Set<String> mappedOperators;
			String error = null;
			try {
				mappedOperators = TheoryMappingFiles.mappedOperators(theory);
			} catch (CoreException e) {
				mappedOperators = Collections.emptySet();
				error = e.getMessage();
			}
			mapped = mappedOperators;
			readError = error;
			List<TheoryMappingFiles.AxiomaticOperator> absent = new ArrayList<>();
			// Matching is by name only; operators a, b and c with a file that maps a give missing
			// [b, c].
			for (TheoryMappingFiles.AxiomaticOperator operator : theory.operators) {
				if (!mappedOperators.contains(operator.name)) {
					absent.add(operator);
				}
			}
			missing = Collections.unmodifiableList(absent);
		}

		/** True iff the file can be read and is missing or lacks operators. */
		public boolean needsWork() {
			// A missing file needs work even when missing is empty; an existing, readable file
			// with nothing missing needs none.
			return readError == null && (!exists || !missing.isEmpty());
		}
	}

	private static final String TEXT_EDITOR = "de.brarotro.ui.theoryMappingEditor";

	/** Registers {@link #run} as the creator of {@link TheoryMappingLinks}. */
	public static void register() {
		TheoryMappingLinks.setCreator(CreateTheoryMappingFiles::run);
	}

	/** The theories of the project, or an empty list when they can not be read. */
	public static List<TheoryMappingFiles.Theory> theories(final IProject project) {
		// Empty also without the Theory plug-in; runtime exceptions from reading are swallowed as
		// well as CoreException.
		if (project == null || !TheoryMappingFiles.isTheoryPluginInstalled()) {
			return Collections.emptyList();
		}
		try {
			return TheoryMappingFiles.theoriesOf(project);
		} catch (CoreException | RuntimeException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Reads the theories, asks which files to create or change, and does it.
	 * Reading the theories runs in a job.
	 */
	public static void run(final IProject project) {
		if (!TheoryMappingFiles.isTheoryPluginInstalled()) {
			Logger.notifyUserNonModal(
					"The Theory plug-in is not installed: there are no theories to create ProB mapping files for.", null);
			return;
		}
		// The job returns OK_STATUS even on failure; the user is told through
		// Logger.notifyUserNonModal instead.
		Job job = new Job("Reading the theories of " + project.getName()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				List<Entry> entries = new ArrayList<>();
				try {
					for (TheoryMappingFiles.Theory theory : TheoryMappingFiles.theoriesOf(project)) {
						entries.add(new Entry(theory));
					}
				} catch (CoreException e) {
					Logger.notifyUserNonModal("Could not read the theories of " + project.getName() + ".",
							e.getMessage());
					return Status.OK_STATUS;
				}
				if (entries.isEmpty()) {
					Logger.notifyUserNonModal("Project " + project.getName()
							+ " uses no theories with axiomatic operators or types: they need no ProB mapping file.",
							null);
					return Status.OK_STATUS;
				}
				// The template is fetched once on the job thread and handed to both the dialog and
				// createFiles, so both use the same one.
				TheoryMappingTemplate template = MappingFileValidator.tags();
				// Without a running workbench nothing is shown and no file is created.
				Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
				if (display != null) {
					display.asyncExec(() -> choose(project, entries, template));
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/** On the UI thread: the dialog, and then the write job. */
	private static void choose(final IProject project, final List<Entry> entries,
			final TheoryMappingTemplate template) {
		// With no active window the dialog gets a null shell.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell shell = window == null ? null : window.getShell();
		TheoryMappingDialog dialog = new TheoryMappingDialog(shell, project, entries, template);
		// Cancel, or OK with nothing chosen, ends here and writes nothing.
		if (dialog.open() != Window.OK || dialog.getChosen().isEmpty()) {
			return;
		}
		List<Entry> chosen = dialog.getChosen();
		boolean overwrite = dialog.isOverwrite();
		Job job = new Job("Creating ProB theory mapping files for " + project.getName()) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					createFiles(project, chosen, template, overwrite);
				} catch (CoreException e) {
					Logger.notifyUserNonModal(
							"Could not create the ProB theory mapping files for " + project.getName() + ".",
							e.getMessage());
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/** Creates or changes the chosen files, one workspace operation, one UI notification. */
	private static void createFiles(final IProject project, final List<Entry> entries,
			final TheoryMappingTemplate template, final boolean overwrite) throws CoreException {
		// One date for every file of this run, in the ISO form LocalDate.toString gives.
		final String date = LocalDate.now().toString();
		final List<IFile> changed = new ArrayList<>();
		final StringBuilder details = new StringBuilder();
		// With the workspace root as scheduling rule, all the changes run as one workspace
		// operation and hold the whole workspace until they are done; the runnable fills changed
		// and details for the summary.
		ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
			@Override
			public void run(final IProgressMonitor monitor) {
				for (Entry entry : entries) {
					TheoryMappingFiles.Theory theory = entry.theory;
					IFile file = theory.mappingFile();
					try {
						// The overwrite test comes first, so with overwrite set an existing file
						// is replaced whole; without it an existing file is only appended to.
						if (overwrite && file.exists()) {
							String content = template.newFile(theory.name, theory.project.getName(),
									theory.operators, date);
							// An existing file keeps its own charset, while a new file gets the
							// project's default charset.
							file.setContents(bytes(content, file.getCharset()), true, true, null);
							changed.add(file);
							details.append("Overwrote ").append(file.getFullPath()).append('\n');
						} else if (!file.exists()) {
							String content = template.newFile(theory.name, theory.project.getName(),
									theory.operators, date);
							file.create(bytes(content, theory.project.getDefaultCharset()), true, null);
							changed.add(file);
							details.append("Created ").append(file.getFullPath()).append('\n');
						} else {
							/* Only the operators the file does not map yet are
							   added, at the end: the existing content stays
							   untouched. */
							Set<String> mapped = TheoryMappingFiles.mappedOperators(theory);
							// additions gives null when nothing is missing; the file is then left
							// as it is and only reported.
							String addition = template.additions(theory.operators, mapped, date);
							if (addition == null) {
								details.append(file.getFullPath())
										.append(" already maps all axiomatic operators and types\n");
							} else {
								file.appendContents(bytes(addition, file.getCharset()), true, true, null);
								changed.add(file);
								details.append("Added the missing operators to ").append(file.getFullPath())
										.append('\n');
							}
						}
					} catch (CoreException e) {
						// A failure is recorded in details and the loop goes on, so one bad file
						// does not stop the others.
						details.append("Could not create or change ").append(file.getFullPath()).append(": ")
								.append(e.getMessage()).append('\n');
					}
				}
			}
		}, ResourcesPlugin.getWorkspace().getRoot(), 0, null);

		// For example two changed files give "2 ProB theory mapping files were created or extended
		// for P." when overwrite is off.
		String head = changed.isEmpty() ? "No ProB theory mapping file was created or changed for "
				: changed.size() == 1 ? "1 ProB theory mapping file was" : changed.size() + " ProB theory mapping files were";
		String result = changed.isEmpty() ? head + project.getName() + "."
				: head + (overwrite ? " created, extended or overwritten for " : " created or extended for ")
						+ project.getName()
						+ ". Operators with a default of ProB have a line with it; complete the lines marked TODO."
						+ " The animation and the disprover use the files the next time they load the model.";
		Logger.notifyUserNonModal(result, details.toString());
		/* Only the created, extended or overwritten files are opened. */
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
		// open is posted to the display thread because this runs in a job; nothing opens when no
		// file changed.
		if (display != null && !changed.isEmpty()) {
			display.asyncExec(() -> open(changed));
		}
	}

	private static ByteArrayInputStream bytes(final String text, final String charset) {
		Charset cs;
		try {
			// Charset.forName throws IllegalArgumentException subclasses for a null, malformed or
			// unsupported name; any of them falls back to UTF-8.
			cs = Charset.forName(charset);
		} catch (IllegalArgumentException e) {
			cs = Charset.forName("UTF-8");
		}
		return new ByteArrayInputStream(text.getBytes(cs));
	}

	/** Opens the editor on the given files. */
	static void open(final List<IFile> files) {
		// Nothing opens without an active window and page; a file that fails to open is logged and
		// the rest still open.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return;
		}
		for (IFile file : files) {
			try {
				IDE.openEditor(page, file, TEXT_EDITOR);
			} catch (PartInitException e) {
				Logger.info("Could not open " + file.getFullPath() + ": " + e.getMessage());
			}
		}
	}
}
