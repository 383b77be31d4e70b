/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brarotro.core.Animator;
import de.brarotro.core.domainobjects.HistoryItem;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.exceptions.ProBException;
import de.brarotro.ui.settings.Json;

/** Writes the operations of the history up to the current state as a JSON trace file. */
public final class SaveTraceCommand {
	static final int FORMAT_VERSION = 1;

	private SaveTraceCommand() {
	}

	public static void saveCurrentTrace(final Animator animator, final String modelFile, final String description,
			final File file) throws ProBException {
		final EventBAnimatorPart model = animator.getModel();
		final List<Object> transitions = new ArrayList<>();
		final HistoryItem[] items = animator.getHistory().getAllItems();
		for (int i = 0; i < animator.getHistory().getCurrentPosition(); i++) {
			final Operation op = items[i].getOperation();
			final Map<String, Object> step = new LinkedHashMap<>();
			step.put("name", op.getName());
			final Map<String, Object> params = new LinkedHashMap<>();
			final EventBAnimatorPart.Event event = model.events.get(op.getName());
			final Iterator<String> values = op.getArguments().iterator();
			for (String name : event == null ? List.<String>of() : event.parameters.keySet()) {
				params.put(name, values.next());
			}
			step.put("params", params);
			step.put("results", new LinkedHashMap<>());
			transitions.add(step);
		}
		final Map<String, Object> metadata = new LinkedHashMap<>();
		metadata.put("fileType", "Trace");
		metadata.put("formatVersion", (long) FORMAT_VERSION);
		metadata.put("savedAt", Instant.now().toString());
		metadata.put("creator", "ProB UI");
		metadata.put("modelName", model.getRoot().getComponentName());
		metadata.put("modelFile", modelFile);
		final GetVersionCommand version = GetVersionCommand.getVersion(animator);
		metadata.put("proBCliVersion", version.getVersion());
		metadata.put("proBCliRevision", version.getRevision());
		final Map<String, Object> trace = new LinkedHashMap<>();
		trace.put("description", description == null ? "" : description);
		trace.put("transitionList", transitions);
		trace.put("metadata", metadata);
		try {
			Files.write(file.toPath(), Json.write(trace).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ProBException("Could not write " + file + ": " + e.getMessage());
		}
	}
}
