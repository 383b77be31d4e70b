/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.settings.Json;

/**
 * Replays a JSON trace file from the root state: each step takes the enabled operation of its
 * name with its parameter values, or else one of its name; the replay stops at a step whose
 * operation is not enabled.
 */
public final class ReplayJsonTraceCommand {

	/** How one step of the file was replayed. */
	public static final class Step {
		private final int number;
		private final String traceFile;
		private String replayed = "";
		private String match = "-";
		private final List<String> mismatches = new ArrayList<>();
		private final List<String> errors = new ArrayList<>();

		Step(final int number, final String traceFile) {
			this.number = number;
			this.traceFile = traceFile;
		}

		public int getNumber() {
			return number;
		}

		public String getTraceFile() {
			return traceFile;
		}

		public String getReplayed() {
			return replayed;
		}

		/** "precise", "keep_name", "failed" or "-" (not replayed). */
		public String getMatch() {
			return match;
		}

		public List<String> getMismatches() {
			return mismatches;
		}

		public List<String> getErrors() {
			return errors;
		}

		public boolean isFailed() {
			return "failed".equals(match);
		}

		public boolean isPrecise() {
			return "precise".equals(match);
		}
	}

	/** The outcome of a replay. */
	public static final class Result {
		private final List<Step> table = new ArrayList<>();
		private final List<String> messages = new ArrayList<>();
		private int replayed;

		public int getReplayedSteps() {
			return replayed;
		}

		public int getSteps() {
			return table.size();
		}

		/** "perfect", "imperfect" (every step replayed, not all precisely) or "partial". */
		public String getStatus() {
			return replayed < table.size() ? "partial" : isPerfect() ? "perfect" : "imperfect";
		}

		public boolean isPerfect() {
			for (Step step : table) {
				if (!step.isPrecise()) {
					return false;
				}
			}
			return true;
		}

		/** The steps, when not all were replayed precisely; else empty. */
		public List<Step> getTable() {
			return isPerfect() ? new ArrayList<>() : table;
		}

		public List<String> getMessages() {
			return messages;
		}
	}

	private ReplayJsonTraceCommand() {
	}

	@SuppressWarnings("unchecked")
	public static Result replay(final Animator animator, final File file) throws ProBException {
		final Object json;
		try {
			json = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			throw new ProBException("Could not read the trace " + file.getName() + ": " + e.getMessage());
		}
		final Object list = json instanceof Map ? ((Map<String, Object>) json).get("transitionList") : null;
		if (!(list instanceof List)) {
			throw new ProBException(file.getName() + " has no transitionList");
		}
		final EventBAnimatorPart model = animator.getModel();
		final Result result = new Result();
		final List<Operation> path = new ArrayList<>();
		State state = animator.requireState("root");
		boolean stopped = false;
		for (Object o : (List<Object>) list) {
			final Map<String, Object> transition = o instanceof Map ? (Map<String, Object>) o : Map.of();
			final String name = String.valueOf(transition.get("name"));
			final Map<String, Object> params = transition.get("params") instanceof Map
					? (Map<String, Object>) transition.get("params") : new LinkedHashMap<>();
			final Step step = new Step(result.table.size() + 1, name + (params.isEmpty() ? "" : params));
			result.table.add(step);
			if (stopped) {
				continue;
			}
			Operation chosen = null;
			for (Operation op : state.getEnabledOperations()) {
				if (!op.getName().equals(name)) {
					continue;
				}
				final List<String> differ = mismatches(model, op, params);
				if (differ.isEmpty()) {
					chosen = op;
					step.match = "precise";
					step.mismatches.clear();
					break;
				}
				if (chosen == null) {
					chosen = op;
					step.match = "keep_name";
					step.mismatches.addAll(differ);
				}
			}
			if (chosen == null) {
				step.match = "failed";
				step.errors.add(name + " is not enabled in state " + state.getId());
				result.messages.add("Step " + step.number + ": " + step.errors.get(0));
				stopped = true;
				continue;
			}
			step.replayed = chosen.toString();
			path.add(chosen);
			result.replayed++;
			state = animator.getState(chosen.getDestination());
		}
		animator.replay(path);
		return result;
	}

	private static List<String> mismatches(final EventBAnimatorPart model, final Operation op,
			final Map<String, Object> params) {
		final List<String> differ = new ArrayList<>();
		final EventBAnimatorPart.Event event = model.events.get(op.getName());
		final Iterator<String> values = op.getArguments().iterator();
		for (String name : event == null ? List.<String>of() : event.parameters.keySet()) {
			final String value = values.next();
			if (params.containsKey(name) && !value.equals(String.valueOf(params.get(name)))) {
				differ.add(name);
			}
		}
		return differ;
	}
}
