/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.ProBPreference;

/** The preferences with their defaults. */
public final class GetPreferencesCommand {
	private GetPreferencesCommand() {
	}

	public static List<ProBPreference> getPreferences(final Animator animator) {
		final List<ProBPreference> result = new ArrayList<>();
		for (Map.Entry<String, String> e : Animator.defaultPreferences().entrySet()) {
			result.add(new ProBPreference(e.getKey(), e.getValue()));
		}
		return result;
	}
}
