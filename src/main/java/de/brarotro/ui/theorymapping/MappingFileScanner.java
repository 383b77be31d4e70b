/*
 * Splits mapping-file text into coloured tokens for the editor. The constructor picks a light or
 * dark palette once, from the luminance of the system list background. It fetches each token's
 * colour from the shared JFace colour registry under a key per token and palette. The rules are
 * tried in order at each position and the first match wins. Characters that no rule matches get
 * the scanner's default token.
 */
package de.brarotro.ui.theorymapping;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colours the mapping files: // comments, quoted names, {$ ... $} formulas,
 * { ... } tags and the keywords operator and internal, with colours for a
 * dark or a light background.
 *
 */
public class MappingFileScanner extends RuleBasedScanner {

	public MappingFileScanner() {
		// Darkness is judged once per scanner, so a background change after construction does not
		// affect this instance.
		boolean dark = isDark();
		IToken comment = token("comment", dark,
				new RGB(0x62, 0x97, 0x55), new RGB(0x3F, 0x7F, 0x5F),
				SWT.ITALIC);
		IToken keyword = token("keyword", dark,
				new RGB(0xCC, 0x6C, 0x1D), new RGB(0x7F, 0x00, 0x55),
				SWT.BOLD);
		IToken name = token("name", dark,
				new RGB(0x17, 0xC6, 0xA3), new RGB(0x2A, 0x00, 0xFF),
				SWT.NORMAL);
		IToken tag = token("tag", dark,
				new RGB(0x66, 0xE1, 0xF8), new RGB(0x00, 0x00, 0xC0),
				SWT.BOLD);
		IToken formula = token("formula", dark,
				new RGB(0xE6, 0xDB, 0x74), new RGB(0x00, 0x80, 0x80),
				SWT.NORMAL);
		// Token.UNDEFINED as the default means words other than the two keywords stay uncoloured.
		// A word starts with a letter and goes on over letters, digits and underscores, so
		// "operator_x" is one word and not a keyword.
		WordRule keywords = new WordRule(new IWordDetector() {
			@Override
			public boolean isWordStart(char c) {
				return Character.isLetter(c);
			}

			@Override
			public boolean isWordPart(char c) {
				return Character.isLetterOrDigit(c) || c == '_';
			}
		}, Token.UNDEFINED);
		keywords.addWord("operator", keyword);
		keywords.addWord("internal", keyword);
		// The comment rule comes first so that quotes or braces after // are not taken as names or
		// tags. The name rule's '\\' escape keeps \" from ending a name.
		setRules(new IRule[] {
				new EndOfLineRule("//", comment),
				new SingleLineRule("\"", "\"", name, '\\'),
				// {$ and $} before { and }: the tag rule must not cut a
				// formula in half
				new SingleLineRule("{$",
						"$}", formula),
				new SingleLineRule("{", "}",
						tag),
				keywords });
	}

	/** Whether the list background is dark, judged by its luminance. */
	private static boolean isDark() {
		Display display = Display.getCurrent() != null ? Display.getCurrent()
				: Display.getDefault();
		Color bg = display.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		RGB rgb = bg.getRGB();
		// Weighted luma with weights summing to 1, range 0 to 255: white (255,255,255) gives 255
		// and counts as light; grey (100,100,100) gives 100 and counts as dark.
		return 0.299 * rgb.red + 0.587 * rgb.green + 0.114 * rgb.blue < 128;
	}

	private static IToken token(String name, boolean dark, RGB forDark,
			RGB forLight, int style) {
		// For example, "comment" on a dark background gives the key
		// de.brarotro.ui.ptm.comment.dark.
		String key = "de.brarotro.ui.ptm." + name
				+ (dark ? ".dark" : ".light");
		ColorRegistry registry = JFaceResources.getColorRegistry();
		// A value already in the registry, from an earlier scanner or elsewhere, is kept rather
		// than overwritten. The registry owns the Color, so it is not disposed here.
		if (!registry.hasValueFor(key)) {
			registry.put(key, dark ? forDark : forLight);
		}
		// A null background leaves the viewer's own background showing behind the token.
		return new Token(new TextAttribute(registry.get(key), null, style));
	}
}
