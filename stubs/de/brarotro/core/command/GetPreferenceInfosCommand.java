/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.brarotro.core.Animator;

/** Describes the named preferences that the animator knows. */
public final class GetPreferenceInfosCommand {

	/** A preference: its type ("bool", "int", "string"), description, default and value. */
	public static final class Info {
		private final String name;
		private final String type;
		private final String defaultValue;
		private final String currentValue;

		Info(final String name, final String type, final String defaultValue, final String currentValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.currentValue = currentValue;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getDescription() {
			return name.charAt(0) + name.substring(1).toLowerCase().replace('_', ' ');
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getCurrentValue() {
			return currentValue;
		}

		/** The values to choose from; empty when any value of the type is allowed. */
		public List<String> getValues() {
			return new ArrayList<>();
		}
	}

	private GetPreferenceInfosCommand() {
	}

	public static List<Info> getInfos(final Animator animator, final List<String> names) {
		final Map<String, String> defaults = Animator.defaultPreferences();
		final Map<String, String> current = animator.getPreferences();
		final List<Info> result = new ArrayList<>();
		for (String name : names) {
			final String d = defaults.get(name);
			if (d != null) {
				final String type = d.matches("true|false") ? "bool"
						: d.matches("\\d+") ? "nat" : d.matches("-?\\d+") ? "int" : "string";
				result.add(new Info(name, type, d, current.get(name)));
			}
		}
		return result;
	}
}
