/*
 * Checks that starting an animation loads the machine and counts the project's error and warning
 * markers. It also checks that these are reported in a single notice, grouped by severity and then
 * by file. Info markers are counted in neither group, and a second, unmarked project adds no
 * further notice. A recording notifier replaces the logger's one during the test and is cleared
 * after it.
 */
package de.brarotro.ui.eventb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eventb.core.EventBModel;
import org.junit.After;
import org.junit.Test;

import de.brarotro.core.Animator;
import de.brarotro.logging.Logger;
import de.brarotro.ui.ModelFiles;

public class StartAnimationHandlerTest {
	/**
	 * M sees context C, so both files of the project are involved.
	 */
	private static final String MACHINE = "machine M\nsees C\nvariables x\ninit x := 0\n";

	private final List<String> notices = new ArrayList<>();

	@After
	public void forgetNotifier() {
		Logger.setNonModalNotifier(null);
	}

	@Test
	public void startLoadsTheModelAndTellsOfTheProjectsProblems() throws Exception {
		// The two-argument form records only the message. The four-argument form also records the
		// details, where the per-file listing appears.
		Logger.setNonModalNotifier(new Logger.NonModalNotifier() {
			@Override
			public void notify(final String message, final String details) {
				notices.add(message);
			}

			@Override
			public void notify(final String message, final String details, final String actionLabel,
					final Runnable action) {
				notices.add(message + "\n" + details);
			}
		});
		final IProject project = ModelFiles.project("M.bum", MACHINE, "C.buc", "context C\n");
		// The markers go into ModelFiles' static store by path, where the handler finds them
		// through the project's findMarkers.
		mark(project, "C.buc", IMarker.SEVERITY_ERROR, "axiom is not well-defined");
		mark(project, "M.bum", IMarker.SEVERITY_WARNING, "x is never changed");
		mark(project, "M.bum", IMarker.SEVERITY_INFO, "a hint");

		StartAnimationHandler.startAnimation(EventBModel.rootOf(project.getFile("M.bum")));
		final Animator animator = Animator.getAnimator();
		assertTrue(animator.isMachineLoaded());
		// Errors first, then warnings: one of each, with the info marker not counted.
		assertArrayEquals(new int[] { 1, 1 }, animator.getRodinProjectProblems());
		assertEquals(1, notices.size());
		assertTrue(notices.get(0), notices.get(0).contains("has 1 error and 1 warning."));
		assertTrue(notices.get(0), notices.get(0).contains("Errors (1):\n  C.buc:\n    axiom is not well-defined\n"
				+ "Warnings (1):\n  M.bum:\n    x is never changed\n"));

		// A fresh temporary directory, so the markers set above belong to other paths and do not
		// count here.
		final IProject clean = ModelFiles.project("M.bum", MACHINE, "C.buc", "context C\n");
		StartAnimationHandler.startAnimation(EventBModel.rootOf(clean.getFile("M.bum")));
		assertArrayEquals(new int[] { 0, 0 }, animator.getRodinProjectProblems());
		// Still one notice: the clean start added none.
		assertEquals(1, notices.size());
	}

	private static void mark(final IProject project, final String file, final int severity, final String message)
			throws Exception {
		// The returned marker shares its attribute map with the store, so the severity and message
		// set next are seen by later lookups.
		final IMarker marker = project.getFile(file).createMarker(IMarker.PROBLEM);
		marker.setAttribute(IMarker.SEVERITY, severity);
		marker.setAttribute(IMarker.MESSAGE, message);
	}
}
