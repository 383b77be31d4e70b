/*
 * Supplies the counter-example fonts and background color, registering each under a fixed key in
 * the shared JFace registries on first request so that later calls return the same registered
 * resource.
 */
package de.brarotro.ui.ltl;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

final class CounterExampleResources {
	
	private CounterExampleResources() {
	}

	private static final String NORMAL_FONT = "de.brarotro.ui.ltl.counterexample.normalFont";
	
	private static final String BOLD_FONT = "de.brarotro.ui.ltl.counterexample.boldFont";

	private static final String BACKGROUND_COLOR = "de.brarotro.ui.ltl.counterexample.backgroundColor";

	public static Font getNormalFont() {
		return getFont(NORMAL_FONT, SWT.NORMAL);
	}

	public static Font getBoldFont() {
		return getFont(BOLD_FONT, SWT.BOLD);
	}

	public static Color getBackgroundColor() {
		ColorRegistry registry = JFaceResources.getColorRegistry();
		// The color is put only when absent, so a value already registered under this key is kept.
		// The registry creates the Color itself.
		if (!registry.hasValueFor(BACKGROUND_COLOR))
			registry.put(BACKGROUND_COLOR, new RGB(0xff, 0xff, 0xce));
		return registry.get(BACKGROUND_COLOR);
	}
	
	/**
	 * The style only counts on the first call for a key. A later call with the same key but
	 * another style gets the font that was registered first.
	 */
	private static Font getFont(String key, int style) {
		FontRegistry registry = JFaceResources.getFontRegistry();
		if (!registry.hasValueFor(key))
			registry.put(key, new FontData[] {new FontData("Arial", 10, style)});
		return registry.get(key);
	}

}
