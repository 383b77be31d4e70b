/*
 * Checks that a formula added to a model's settings is seen again through a fresh root for the
 * same file, and that a settings file that cannot be parsed is reported by readError and makes add
 * fail with a CoreException.
 */
package de.brarotro.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eventb.core.EventBModel;
import org.eventb.core.IEventBRoot;
import org.junit.Test;

import de.brarotro.ui.ModelFiles;
import de.brarotro.ui.settings.ModelSettings.Kind;
import de.brarotro.ui.settings.ModelSettings.SavedFormula;

public class ModelSettingsTest {

	@Test
	public void savedFormulaIsReadBackFromTheFile() throws Exception {
		final IProject project = ModelFiles.project("M.bum", "machine M\n");
		final IEventBRoot model = EventBModel.rootOf(project.getFile("M.bum"));
		// The first add returns true; adding the same kind, formula and command again returns
		// false, and the size check below shows the duplicate is not stored twice.
		assertTrue(ModelSettings.add(model, Kind.GRAPH, "x + 1", "expr_as_graph"));
		assertFalse(ModelSettings.add(model, Kind.GRAPH, "x + 1", "expr_as_graph"));

		// A second rootOf call for the same file must still see the formula added through the
		// first root.
		final IEventBRoot again = EventBModel.rootOf(project.getFile("M.bum"));
		final List<SavedFormula> saved = ModelSettings.formulas(again, Kind.GRAPH);
		assertEquals(1, saved.size());
		assertEquals("x + 1", saved.get(0).formula);
		assertEquals("expr_as_graph", saved.get(0).command);
		// A null readError means the settings were read without error.
		assertEquals(null, ModelSettings.readError(again));
	}

	@Test
	public void brokenSettingsFileIsReportedAndNotOverwritten() throws Exception {
		final IProject project = ModelFiles.project("M.bum", "machine M\n");
		// Creates the folder M before the settings file is written, because IFile.create fails
		// when the file's parent folder does not exist.
		project.getFolder("M").create(true, true, null);
		final IEventBRoot model = EventBModel.rootOf(project.getFile("M.bum"));
		// The content stops right after the opening bracket, so it cannot be parsed.
		ModelSettings.file(model).create(new ByteArrayInputStream("{\"graphFormulas\": [".getBytes()), true, null);
		assertNotNull(ModelSettings.readError(model));
		// Settings that cannot be read give an empty list rather than an exception.
		assertTrue(ModelSettings.formulas(model, Kind.GRAPH).isEmpty());
		// add has to throw here; if it returns normally, control falls through to the
		// AssertionError after the try.
		try {
			ModelSettings.add(model, Kind.GRAPH, "x", null);
		} catch (org.eclipse.core.runtime.CoreException expected) {
			assertNotNull(ModelSettings.readError(model));
			return;
		}
		throw new AssertionError("a broken file was overwritten");
	}
}
