/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** Sets preferences of the animator. */
public final class CommandPreferences {
	private CommandPreferences() {
	}

	public static void set(final Animator animator, final Map<String, String> values) throws ProBException {
		for (Map.Entry<String, String> e : values.entrySet()) {
			animator.setPreference(e.getKey(), e.getValue());
		}
	}
}
