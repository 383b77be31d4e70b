/*
 * Scans two lines of a mapping file and records the trimmed text of each token that carries a
 * TextAttribute. It then checks the styles: keywords share one bold attribute, braced tags are
 * bold, comments are italic, and names, tags and $-delimited formulas differ in colour.
 */
package de.brarotro.ui.theorymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.SWT;
import org.junit.Test;

public class MappingFileScannerTest {

	@Test
	public void keywordsNamesTagsFormulasAndCommentsHaveTheirColours() throws Exception {
		final Document document = new Document(
				"operator \"seqSize\" internal {card} // size\noperator \"f\" internal {$ x + 1 $}\n");
		final MappingFileScanner scanner = new MappingFileScanner();
		scanner.setRange(document, 0, document.getLength());
		final Map<String, TextAttribute> coloured = new LinkedHashMap<>();
		// The map is keyed by token text, so the second operator and internal only overwrite their
		// first entries, which is why each appears once in the expected key list.
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken()) {
			if (token.getData() instanceof TextAttribute) {
				coloured.put(document.get(scanner.getTokenOffset(), scanner.getTokenLength()).trim(),
						(TextAttribute) token.getData());
			}
		}
		assertEquals("[operator, \"seqSize\", internal, {card}, // size, \"f\", {$ x + 1 $}]", coloured.keySet().toString());
		assertEquals(SWT.BOLD, coloured.get("operator").getStyle());
		// TextAttribute equality compares colours, style and font, so both keywords carry the same
		// attribute.
		assertEquals(coloured.get("operator"), coloured.get("internal"));
		assertEquals(SWT.BOLD, coloured.get("{card}").getStyle());
		assertEquals(SWT.ITALIC, coloured.get("// size").getStyle());
		assertNotEquals(coloured.get("{card}").getForeground(), coloured.get("{$ x + 1 $}").getForeground());
		assertNotEquals(coloured.get("\"f\"").getForeground(), coloured.get("{card}").getForeground());
	}
}
