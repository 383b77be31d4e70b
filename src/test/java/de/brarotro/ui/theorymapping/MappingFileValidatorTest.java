/*
 * Validates a mapping file with two wrong lines and checks the error markers placed on them, then
 * writes a correct file and checks that validating it again leaves no markers.
 */
package de.brarotro.ui.theorymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.junit.Test;

import de.brarotro.ui.ModelFiles;

public class MappingFileValidatorTest {

	@Test
	public void wrongLinesGetMarkersThatGoOnceMended() throws Exception {
		final IFile file = ModelFiles.project("C.buc", "context C\ntheory Seq\n", "Seq.theory", "operator seqSize(s)\n",
				"Seq.ptm", "// the sizes\noperator \"seqSize\" internal {size}\noperator seqSize\n").getFile("Seq.ptm");
		MappingFileValidator.validate(file);
		final List<IMarker> markers = markers(file, 2);
		// Line numbers count from 1; 0 is only the default returned when a marker has no line
		// attribute.
		assertEquals(List.of(2, 3), markers.stream().map(m -> m.getAttribute(IMarker.LINE_NUMBER, 0)).collect(Collectors.toList()));
		assertEquals("Unknown tag {size}", markers.get(0).getAttribute(IMarker.MESSAGE, ""));
		assertEquals(IMarker.SEVERITY_ERROR, markers.get(1).getAttribute(IMarker.SEVERITY, 0));
		assertTrue(markers.get(1).getAttribute(IMarker.MESSAGE, ""), markers.get(1).getAttribute(IMarker.MESSAGE, "").startsWith("Expected"));

		file.setContents(new ByteArrayInputStream("operator \"seqSize\" internal {card}\n".getBytes(StandardCharsets.UTF_8)),
				true, false, null);
		MappingFileValidator.validate(file);
		// The helper's own assertion is the check here: the file must end up with no markers.
		markers(file, 0);
	}

	/** The markers of the file, once there are that many. */
	private static List<IMarker> markers(final IFile file, final int count) throws Exception {
		// Markers may appear after validate returns, so the file is polled every 100 ms for up to
		// 10 seconds until it has count markers. The final assertion fails if that never happens.
		// false and DEPTH_ZERO limit the search to this exact marker type on this file alone.
		final long end = System.currentTimeMillis() + 10_000;
		List<IMarker> markers;
		do {
			Thread.sleep(100);
			markers = Arrays.asList(file.findMarkers(MappingFileValidator.MARKER, false, IResource.DEPTH_ZERO));
		} while (markers.size() != count && System.currentTimeMillis() < end);
		assertEquals(count, markers.size());
		return markers;
	}
}
