package de.brarotro.ui.operationview;

import de.brarotro.core.Animator;
import de.brarotro.core.command.ComposedCommand;
import de.brarotro.core.command.GetStateValuesCommand;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.Variable;
import de.brarotro.exceptions.ProBException;
import de.brarotro.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility to describe nondeterministic choices of an operation view.
 *
 */
public final class NondeterministicChoices {

	private NondeterministicChoices() {

	}

	/**
	 * An operation with null arguments counts the same as one with an empty argument list.
	 */
	public static boolean isWithoutParameters(final Operation op) {
		if (op.getArguments() != null && !op.getArguments().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Computes a description of the possible effect of the given operations
	 * called without parameters. The returned map is indexed by the elements of
	 * <code>ops</code> that can be called without parameters.
	 * <p>
	 * The description contains which variables may be changed by the operation,
	 * and to which values they may be set.
	 *
	 * @param animator
	 *            The animator used to get the necessary information
	 * @param ops
	 *            The operations to describe
	 * @param valueLength
	 *            maximal length of new variable value
	 * @param totalLength
	 *            maximal length of the description
	 * @return a map from operations to descriptions
	 */
	public static Map<Operation, String> describe(final Animator animator,
			final Collection<Operation> ops, final int valueLength,
			final int totalLength) {
		// Only operations without parameters and with both a source and a destination state are
		// described. The set ensures a state shared by several operations is fetched once.
		List<Operation> withoutParams = new ArrayList<>();
		Set<String> stateIds = new HashSet<>();
		for (Operation op : ops) {
			if (isWithoutParameters(op) && op.getSource() != null
					&& op.getDestination() != null) {
				withoutParams.add(op);
				stateIds.add(op.getSource());
				stateIds.add(op.getDestination());
			}
		}
		Map<Operation, String> result = new HashMap<>();
		if (withoutParams.isEmpty()) {
			return result;
		}
		Map<String, List<Variable>> values;
		// All states are fetched in one call. If it fails, the failure is logged and the result is
		// empty, not partial.
		try {
			values = getValues(animator, stateIds);
		} catch (ProBException e) {
			Logger.log(2,
					"Could not get the values of the successor states", e);
			return result;
		}
		for (Operation op : withoutParams) {
			List<Variable> before = values.get(op.getSource());
			List<Variable> after = values.get(op.getDestination());
			// An operation whose source or destination returned no values is left out of the
			// result.
			if (before != null && after != null) {
				result.put(op, describe(before, after, valueLength, totalLength));
			}
		}
		return result;
	}

	private static Map<String, List<Variable>> getValues(
			final Animator animator, final Collection<String> ids)
			throws ProBException {
		// Keyed by state id so each command's result can be mapped back to its state.
		Map<String, GetStateValuesCommand> commands = new LinkedHashMap<>();
		for (String id : ids) {
			commands.put(id, new GetStateValuesCommand(id));
		}
		animator.execute(new ComposedCommand(new ArrayList<>(
				commands.values())));
		Map<String, List<Variable>> values = new HashMap<>();
		for (Map.Entry<String, GetStateValuesCommand> e : commands.entrySet()) {
			values.put(e.getKey(), e.getValue().getResult());
		}
		return values;
	}

	/**
	 * Lists the variables of `after` that are new or whose value differs. Variables present only
	 * in `before` are not reported. Each entry is cut to valueLength, e.g. valueLength 10 turns
	 * "x:=123456789" into "x:=1234...". The whole text is cut to totalLength plus " [...]".
	 */
	static String describe(final List<Variable> before,
			final List<Variable> after, final int valueLength,
			final int totalLength) {
		Map<String, String> old = new HashMap<>();
		for (Variable v : before) {
			old.put(v.getIdentifier(), v.getValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Variable v : after) {
			String value = v.getValue();
			if (!old.containsKey(v.getIdentifier())
					|| !equal(value, old.get(v.getIdentifier()))) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(truncate(
						v.getIdentifier() + ":="
								+ (value == null ? "?" : value), valueLength));
				// Stops collecting once over the limit, because the text is cut at totalLength
				// anyway.
				if (sb.length() > totalLength) {
					break;
				}
			}
		}
		if (sb.length() == 0) {
			return "no change";
		} else if (sb.length() > totalLength) {
			return sb.substring(0, totalLength) + " [...]";
		}
		return sb.toString();
	}

	private static boolean equal(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The result is at most `length` characters when length >= 3. Below 3 it is just "...", and
	 * Math.max keeps substring from getting a negative end.
	 */
	private static String truncate(final String s, final int length) {
		return s.length() > length ? s.substring(0, Math.max(0, length - 3))
				+ "..." : s;
	}

	/**
	 * Makes all operation labels in the given list unique, by appending
	 * their position (#2) where necessary.
	 *
	 * @param labels
	 *            list of labels
	 */
	public static void makeUnique(final List<String> labels) {
		// Counts are complete before any label is renamed, so every duplicate gets a suffix. The
		// suffix is the 1-based list position, e.g. ["a","b","a"] becomes ["a (#1)","b","a (#3)"].
		Map<String, Integer> count = new HashMap<>();
		for (String l : labels) {
			Integer c = count.get(l);
			count.put(l, c == null ? 1 : c + 1);
		}
		for (int i = 0; i < labels.size(); i++) {
			String l = labels.get(i);
			if (count.get(l) > 1) {
				labels.set(i, l + " (#" + (i + 1) + ")");
			}
		}
	}

}
