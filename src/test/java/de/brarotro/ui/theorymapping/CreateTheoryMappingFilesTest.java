/*
 * Checks how CreateTheoryMappingFiles finds the theories that a project's context uses, and which
 * operators and types of each theory still lack an entry in its .ptm mapping file.
 */
package de.brarotro.ui.theorymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

import de.brarotro.eventb.translator.TheoryMappingFiles;
import de.brarotro.ui.ModelFiles;

public class CreateTheoryMappingFilesTest {
	private static final String CONTEXT = "context C\ntheory Seq\n";
	/**
	 * Two operators and one type, so a theory without a mapping file has three missing entries.
	 */
	private static final String THEORY = "operator seqSize(s : SEQ)\noperator card(s)\ntype SEQ(T)\n";

	@Test
	public void existingFileLacksOnlyTheUnmappedOperators() throws Exception {
		final IProject project = ModelFiles.project("C.buc", CONTEXT, "Seq.theory", THEORY, "Seq.ptm",
				"// mapped\noperator \"seqSize\" internal {card}\n");
		final List<TheoryMappingFiles.Theory> theories = CreateTheoryMappingFiles.theories(project);
		assertEquals(1, theories.size());
		final CreateTheoryMappingFiles.Entry entry = new CreateTheoryMappingFiles.Entry(theories.get(0));
		assertTrue(entry.exists);
		assertEquals("[card, SEQ]", entry.missing.stream().map(o -> o.name).collect(Collectors.toList()).toString());
		assertTrue(entry.needsWork());
	}

	@Test
	public void missingFileNeedsWorkAndUnreadableTheoriesGiveNone() throws Exception {
		final IProject project = ModelFiles.project("C.buc", CONTEXT, "Seq.theory", THEORY);
		final CreateTheoryMappingFiles.Entry entry = new CreateTheoryMappingFiles.Entry(
				CreateTheoryMappingFiles.theories(project).get(0));
		assertFalse(entry.exists);
		assertEquals(3, entry.missing.size());
		assertTrue(entry.needsWork());
		// A context that cannot be read gives no theories rather than an error.
		assertTrue(CreateTheoryMappingFiles.theories(ModelFiles.project("C.buc", "context C\nbogus\n")).isEmpty());
	}
}
