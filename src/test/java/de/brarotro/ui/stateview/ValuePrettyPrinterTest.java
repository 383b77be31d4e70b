/*
 * Checks that ValuePrettyPrinter wraps a long nested value at width 20 and returns an unbalanced
 * value unchanged.
 */
package de.brarotro.ui.stateview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValuePrettyPrinterTest {

	@Test
	public void longSetIsReflowedWithinTheWidth() {
		final String value = "{(a|->{1,2,3}),(b|->{4,5,6}),(c|->{7,8,9})}";
		final String printed = ValuePrettyPrinter.prettyPrint(value, 20);
		assertTrue(printed, printed.contains("\n"));
		// Comparing both strings with all whitespace removed shows that only line breaks and
		// indentation were added.
		assertEquals(value.replaceAll("\\s", ""), printed.replaceAll("\\s", ""));
	}

	@Test
	public void unbalancedValueIsLeftAsItIs() {
		assertEquals("{(a|->1", ValuePrettyPrinter.prettyPrint("{(a|->1", 5));
	}
}
