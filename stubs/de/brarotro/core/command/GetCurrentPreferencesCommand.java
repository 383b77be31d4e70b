/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;

/** The current values of the preferences, by name. */
public final class GetCurrentPreferencesCommand {
	private GetCurrentPreferencesCommand() {
	}

	public static Map<String, String> getCurrentPreferences(final Animator animator) throws ProBException {
		return animator.getPreferences();
	}
}
