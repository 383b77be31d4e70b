/* Stand-in for the modelling platform's keyboard plug-in, which cannot be had: a small working replacement. */
package org.rodinp.keyboard.ui;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

import de.brarotro.unicode.UnicodeTranslator;

/** Turns the ASCII notation typed into a text field into mathematical symbols. */
public final class RodinKeyboardUIPlugin {
	private static final RodinKeyboardUIPlugin DEFAULT = new RodinKeyboardUIPlugin();

	public static RodinKeyboardUIPlugin getDefault() {
		return DEFAULT;
	}

	/** The symbols are drawn with the system's fonts here; nothing to install. */
	public void ensureMathFontIsAvailable() {
	}

	/** A listener that translates the text of the field it is added to, keeping the caret. */
	public ModifyListener createRodinModifyListener() {
		return e -> {
			if (!(e.widget instanceof Text)) {
				return;
			}
			final Text text = (Text) e.widget;
			final String before = text.getText();
			final int caret = text.getCaretPosition();
			final String head = UnicodeTranslator.toUnicode(before.substring(0, caret));
			final String translated = head + UnicodeTranslator.toUnicode(before.substring(caret));
			if (!translated.equals(before)) {
				text.setText(translated);
				text.setSelection(head.length());
			}
		};
	}
}
