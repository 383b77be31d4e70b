package de.brarotro.ui.theorymapping;

import de.brarotro.core.Animator;
import de.brarotro.core.command.GetTheoryMappingTargetsCommand;
import de.brarotro.eventb.translator.TheoryMappingChecker;
import de.brarotro.eventb.translator.TheoryMappingChecker.Problem;
import de.brarotro.eventb.translator.TheoryMappingFiles;
import de.brarotro.eventb.translator.TheoryMappingFiles.Theory;
import de.brarotro.eventb.translator.TheoryMappingTemplate;
import de.brarotro.exceptions.ProBException;
import de.brarotro.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Checks the mapping files that are added or changed in the workspace against
 * their theories and the tags probcli knows. Each problem is a marker on the
 * offending line of the file.
 * 
 * <p>Checks run in a background job shortly after the change, so the
 * resource change notification is not blocked.
 *
 */
public final class MappingFileValidator {

	/** The marker type of the problems in a mapping file. */
	public static final String MARKER = "de.brarotro.ui.theoryMappingProblem";

	/** The files waiting for a check. */
	private static final Set<IFile> PENDING = new LinkedHashSet<>();

	/** The targets and defaults probcli lists for mapping files, read lazily
	 * once for all mapping files. */
	private static volatile TheoryMappingTemplate tags;

	/**
	 * Each pass takes one file under the lock, so validate can add files while a check runs. The
	 * loop ends only when the set is empty.
	 */
	private static final Job JOB = new Job("Checking ProB theory mapping files") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while (true) {
				IFile file;
				// On cancel, the files still in the set wait for the next run of the job.
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				synchronized (PENDING) {
					if (PENDING.isEmpty()) {
						return Status.OK_STATUS;
					}
					file = PENDING.iterator().next();
					PENDING.remove(file);
				}
				try {
					check(file);
				} catch (CoreException e) {
					Logger.info(
							"Could not check " + file.getFullPath() + ": "
									+ e.getMessage());
				}
			}
		}
	};

	static {
		// As a system job, the check is not shown to the user as a running task.
		JOB.setSystem(true);
	}

	private MappingFileValidator() {
	}

	/** Starts watching the workspace. */
	public static void register() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				MappingFileValidator::resourceChanged,
				IResourceChangeEvent.POST_CHANGE);
	}

	/** Schedules a check of the mapping file {@code file}. */
	public static void validate(IFile file) {
		if (file == null || !MappingFilesContentProvider.isMappingFile(file)) {
			return;
		}
		synchronized (PENDING) {
			PENDING.add(file);
		}
		// The 200 ms delay lets several quick changes be collected into one run. Since the set
		// holds each file once, a file changed twice is checked once.
		JOB.schedule(200);
	}

	private static void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		if (delta == null) {
			return;
		}
		// Only two levels below the root are visited: the projects and their direct children. A
		// mapping file inside a subfolder is checked only through validate.
		for (IResourceDelta d : delta.getAffectedChildren()) {
			for (IResourceDelta r : d.getAffectedChildren(
					IResourceDelta.CHANGED | IResourceDelta.ADDED)) {
				if (r.getResource() instanceof IFile
						&& MappingFilesContentProvider.isMappingFile(
								r.getResource())
						&& (r.getKind() == IResourceDelta.ADDED
								|| (r.getFlags() & IResourceDelta.CONTENT) != 0)) {
					validate((IFile) r.getResource());
				}
			}
		}
	}

	private static void check(IFile file) throws CoreException {
		if (!file.exists()) {
			return;
		}
		// The file is read and checked outside the workspace operation, so the lock is held only
		// while markers are replaced.
		String text = read(file);
		boolean theoryKnown = TheoryMappingFiles.isTheoryPluginInstalled();
		// The theory stays null when the Theory plug-in is missing or the theory cannot be read.
		// theoryKnown tells the checker which case applies.
		Theory theory = null;
		if (theoryKnown) {
			try {
				theory = TheoryMappingFiles.theoryOf(file);
			} catch (CoreException e) {
				Logger.info("Could not read the theory of "
						+ file.getFullPath() + ": " + e.getMessage());
			}
		}
		List<Problem> problems = TheoryMappingChecker.check(text,
				file.getFullPath().removeFileExtension().lastSegment(),
				theory, theoryKnown, tags());
		IWorkspace workspace = file.getWorkspace();
		// The operation runs under the marker rule of this file only, and AVOID_UPDATE delays the
		// change notifications until the old markers are gone and the new ones are set.
		workspace.run(monitor -> {
			// a deleted or moved file has nothing left to show problems on
			if (!file.exists()) {
				return;
			}
			// False removes only markers of exactly this type, and DEPTH_ZERO touches only the
			// file itself.
			file.deleteMarkers(MARKER, false, IResource.DEPTH_ZERO);
			for (Problem p : problems) {
				IMarker marker = file.createMarker(MARKER);
				marker.setAttribute(IMarker.MESSAGE, p.message);
				marker.setAttribute(IMarker.SEVERITY, severity(p));
				marker.setAttribute(IMarker.LINE_NUMBER, p.line);
				// A negative start means the problem has no character range, and the marker covers
				// the whole line.
				if (p.start >= 0) {
					marker.setAttribute(IMarker.CHAR_START, p.start);
					marker.setAttribute(IMarker.CHAR_END, p.end);
				}
				marker.setAttribute(IMarker.LOCATION, "line " + p.line);
			}
		}, workspace.getRuleFactory().markerRule(file),
				IWorkspace.AVOID_UPDATE, null);
	}

	private static int severity(Problem p) {
		switch (p.severity) {
		case ERROR:
			return IMarker.SEVERITY_ERROR;
		case WARNING:
			return IMarker.SEVERITY_WARNING;
		default:
			return IMarker.SEVERITY_INFO;
		}
	}

	private static String read(IFile file) throws CoreException {
		try (InputStream in = file.getContents(true)) {
			// the charset the file is saved in
			Charset cs;
			try {
				cs = Charset.forName(file.getCharset());
			} catch (IllegalArgumentException e) {
				cs = StandardCharsets.UTF_8;
			}
			return new String(in.readAllBytes(), cs);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "de.brarotro.ui",
					"Could not read " + file.getFullPath() + ": "
							+ e.getMessage(),
					e));
		}
	}

	/** The targets and defaults probcli lists for theory mapping files, or an
	 * empty template if probcli could not be asked; cached after the first
	 * call. */
	static TheoryMappingTemplate tags() {
		// The field is read once into a local. Two first calls at the same time may both ask
		// probcli. A failed query is cached as well, so the empty template stays until restart.
		TheoryMappingTemplate t = tags;
		if (t != null) {
			return t;
		}
		GetTheoryMappingTargetsCommand command =
				new GetTheoryMappingTargetsCommand();
		try {
			Animator.getAnimator().executeQuietly(command);
			t = new TheoryMappingTemplate(command.getTargets(), command.getDefaults());
		} catch (ProBException e) {
			Logger.info(
					"probcli cannot list the tags of theory mapping files: "
							+ e.getMessage());
			t = new TheoryMappingTemplate(null, null);
		}
		return tags = t;
	}
}
