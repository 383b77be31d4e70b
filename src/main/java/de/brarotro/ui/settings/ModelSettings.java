/*
 * Stores the saved formula lists of an Event-B model in a JSON settings file in its trace folder,
 * and keeps the formula of each command's last run as a persistent property of the model's
 * resource. Every change reads the whole file into a map through read, edits one Kind's list in
 * place through list, and gives the whole map back to write. write puts a fresh metadata object
 * first, creates the folder or file if needed, and then runs every registered listener. formulas
 * and readError go through the same read, so a file that does not parse gives an empty list from
 * formulas and a message from readError.
 */
package de.brarotro.ui.settings;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.langdep.EventBAnimatorPart;
import de.brarotro.logging.Logger;
import de.brarotro.ui.explorer.TraceFiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eventb.core.IEventBRoot;

/**
 * The model's {@code .probsettings} file: a JSON document which groups the
 * per-model settings, for now the lists of saved formulas. It lives in the
 * trace folder of the model.
 *
 * <p>The file is JSON, not {@code .properties}: a formula may contain the
 * {@code =} sign and may be several lines long. See {@link Json}.</p>
 *
 * <p>Reading and writing are synchronised: writing a property is a
 * read-modify-write of the whole file.</p>
 */
public final class ModelSettings {

	/** The extension of the settings file. */
	public static final String EXTENSION = "probsettings";

	/** The lists of saved formulas, by their key in the file. */
	public enum Kind {
		/**
		 * Each constant's key is the name of the top-level JSON member that holds its list, and of
		 * the persistent property prefix in lastKey; renaming a key hides the lists already saved
		 * under the old name.
		 */
		GRAPH("graphFormulas"),
		TABLE("tableFormulas"),
		STATE("stateFormulas"),
		LTL("ltlFormulas"),
		CHART("chartFormulas");

		final String key;

		private Kind(final String key) {
			this.key = key;
		}
	}

	/** One saved formula: the text, and the command when it has one. */
	public static final class SavedFormula {
		public final String formula;
		/** The command the formula was saved for; may be null. */
		public final String command;

		public SavedFormula(final String formula, final String command) {
			this.formula = formula;
			this.command = command;
		}

		/** True iff the formula was saved under the same command. */
		boolean same(final String other, final String otherCommand) {
			// A null command matches only a null command, so the same text saved with and without
			// a command gives two distinct entries; for example ("x", null) matches ("x", null)
			// but not ("x", "c").
			return formula.equals(other)
					&& (command == null ? otherCommand == null : command.equals(otherCommand));
		}
	}

	/**
	 * write puts this into the metadata object; read does not check it.
	 */
	private static final String FILE_TYPE = "ProB for Rodin Settings";

	/** Listeners are called after the file is written. */
	private final static List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	private ModelSettings() {
	}

	/**
	 * Listeners run synchronously on the writing thread while write still holds the class lock;
	 * the copy-on-write list lets listeners be added or removed during that loop without
	 * disturbing it.
	 */
	public static void addListener(final Runnable listener) {
		LISTENERS.add(listener);
	}

	public static void removeListener(final Runnable listener) {
		LISTENERS.remove(listener);
	}

	/** The animated Event-B model, or null when none is loaded. */
	public static IEventBRoot animatedModel() {
		// A loaded machine whose language part is not the Event-B one also gives null.
		Animator animator = Animator.getAnimator();
		LanguageDependendAnimationPart part = animator.getLanguageDependendPart();
		if (animator.isMachineLoaded() && part instanceof EventBAnimatorPart) {
			return ((EventBAnimatorPart) part).getRoot();
		}
		return null;
	}

	public static IFile file(final IEventBRoot model) {
		// The name is the component name plus the extension, so a machine M0 maps to
		// M0.probsettings in the folder TraceFiles.folder returns; neither the folder nor the file
		// is created here, only in write.
		return TraceFiles.folder(model).getFile(model.getComponentName() + "." + EXTENSION);
	}

	/**
	 * The formulas of one list, oldest first. A file which does not parse is an
	 * empty list here; its message is given by {@link #readError}.
	 */
	public static List<SavedFormula> formulas(final IEventBRoot model, final Kind kind) {
		Map<String, Object> settings;
		try {
			// Any read failure, invalid JSON included, is swallowed, and the immutable empty list
			// is returned.
			settings = read(model);
		} catch (CoreException e) {
			return Collections.emptyList();
		}
		List<SavedFormula> result = new ArrayList<>();
		Object entries = settings.get(kind.key);
		if (!(entries instanceof List<?>)) {
			return result;
		}
		// Entries that are not objects, or whose formula is missing, not a string or blank, are
		// skipped, and a non-string command becomes null; for example
		// [{"formula":"x>1"},{"formula":"  "},3] yields one formula, x>1, with no command.
		for (Object entry : (List<?>) entries) {
			if (!(entry instanceof Map<?, ?>)) {
				continue;
			}
			Object formula = ((Map<?, ?>) entry).get("formula");
			Object command = ((Map<?, ?>) entry).get("command");
			if (formula instanceof String && !((String) formula).trim().isEmpty()) {
				result.add(new SavedFormula((String) formula,
						command instanceof String ? (String) command : null));
			}
		}
		return result;
	}

	/**
	 * The reason the file can not be read, or null for a valid file (and for a
	 * nonexistent or empty one).
	 */
	public static String readError(final IEventBRoot model) {
		try {
			// The whole file is parsed only to see whether read throws; the parsed map is thrown
			// away.
			read(model);
			return null;
		} catch (CoreException e) {
			return e.getMessage();
		}
	}

	/**
	 * Appends a formula to the end of its list and writes the file. Does nothing
	 * (returns false) when it is already in the list.
	 */
	public static synchronized boolean add(final IEventBRoot model, final Kind kind, final String formula,
			final String command) throws CoreException {
		// The duplicate test reads the file through formulas, which hides parse errors; the second
		// read below lets them propagate, so an invalid file is never overwritten by add.
		for (SavedFormula saved : formulas(model, kind)) {
			if (saved.same(formula, command)) {
				return false;
			}
		}
		Map<String, Object> settings = read(model);
		List<Object> list = list(settings, kind);
		// The LinkedHashMap writes formula before command, and a null command is left out rather
		// than written, since formulas reads a missing command back as null.
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("formula", formula);
		if (command != null) {
			entry.put("command", command);
		}
		list.add(entry);
		write(model, settings);
		return true;
	}

	/** Removes every occurrence; writes the file only when something was removed. */
	public static synchronized boolean remove(final IEventBRoot model, final Kind kind, final String formula,
			final String command) throws CoreException {
		// A parse error propagates from read, so an invalid file is left unchanged; formula must
		// not be null, as formula.equals is called on it.
		Map<String, Object> settings = read(model);
		List<Object> list = list(settings, kind);
		boolean removed = false;
		// Going from the end keeps the indices still to visit valid after a removal; with matches
		// at 1 and 3, removing 3 first leaves index 1 in place. The int index makes list.remove
		// pick the index overload, not the object one.
		for (int i = list.size() - 1; i >= 0; i--) {
			Object entry = list.get(i);
			if (entry instanceof Map<?, ?>) {
				Object saved = ((Map<?, ?>) entry).get("formula");
				Object savedCommand = ((Map<?, ?>) entry).get("command");
				if (formula.equals(saved)
						&& (command == null ? savedCommand == null : command.equals(savedCommand))) {
					list.remove(i);
					removed = true;
				}
			}
		}
		// The file is not rewritten and listeners do not run when nothing matched.
		if (removed) {
			write(model, settings);
		}
		return removed;
	}

	/**
	 * The formula of the last run - a persistent property of the resource, not
	 * part of the list of saved formulas. Each command remembers its own.
	 */
	public static String lastFormula(final IEventBRoot model, final Kind kind, final String command) {
		// Null when the resource is missing, the property was never set, or reading it throws.
		IResource resource = model.getResource();
		try {
			return resource == null || !resource.exists()
					? null : resource.getPersistentProperty(lastKey(kind, command));
		} catch (CoreException e) {
			return null;
		}
	}

	public static void setLastFormula(final IEventBRoot model, final Kind kind,
			final String command, final String formula) {
		IResource resource = model.getResource();
		// Nothing is remembered for a model without an existing resource or for a formula longer
		// than 1000 characters; formula must not be null.
		if (resource == null || !resource.exists() || formula.length() > 1000) {
			return;
		}
		try {
			resource.setPersistentProperty(lastKey(kind, command), formula);
		} catch (CoreException e) {
			Logger.info("Could not remember the formula for " + command + ": " + e.getMessage());
		}
	}

	private static QualifiedName lastKey(final Kind kind, final String command) {
		// For example Kind.LTL with command c gives the local name lastFormula.ltlFormulas.c; a
		// null command becomes the text null through string concatenation.
		return new QualifiedName("de.brarotro.ui", "lastFormula." + kind.key + "." + command);
	}

	private static List<Object> list(final Map<String, Object> settings, final Kind kind) {
		// Returns the live list inside settings, so changes to it reach the map write serialises;
		// a missing key or a value that is not a list is replaced by a new empty list stored under
		// the key.
		Object list = settings.get(kind.key);
		if (list instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Object> casted = (List<Object>) list;
			return casted;
		}
		List<Object> created = new ArrayList<>();
		settings.put(kind.key, created);
		return created;
	}

	/** The whole file as a map; a missing or empty file is an empty map. */
	private static synchronized Map<String, Object> read(final IEventBRoot model) throws CoreException {
		// Synchronised on the class, as write is, so a read never overlaps a write.
		IFile file = file(model);
		if (!file.exists()) {
			/*
			 * The file may be on disk before the workspace knows it.
			 */
			if (file.getLocation() != null && file.getLocation().toFile().exists()) {
				try {
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}
				catch (CoreException e) {
					// Ignored: the existence check below decides.
				}
				if (file.exists()) {
					return read(file);
				}
			}
			// A new mutable map, so list can add a member to it and write can then create the
			// file.
			return new LinkedHashMap<String, Object>();
		}
		return read(file);
	}

	private static Map<String, Object> read(final IFile file) throws CoreException {
		String text;
		// getContents(true) reads even when the workspace is out of sync with the disk; the bytes
		// are decoded as UTF-8, the same encoding write uses.
		try (InputStream in = file.getContents(true)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw error("Could not read " + file.getFullPath() + ": " + e.getMessage(), e);
		}
		// A blank file counts as empty, not as invalid JSON, so readError gives null for it.
		if (text.trim().isEmpty()) {
			return new LinkedHashMap<String, Object>();
		}
		Object settings;
		try {
			settings = Json.parse(text);
		} catch (IllegalArgumentException e) {
			throw error(file.getFullPath() + " is not valid JSON: " + e.getMessage(), e);
		}
		// Valid JSON whose top level is an array or a scalar is still rejected: the settings must
		// be an object.
		if (!(settings instanceof Map<?, ?>)) {
			throw error(file.getFullPath() + " does not contain a JSON object", null);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) settings;
		return result;
	}

	/**
	 * Every change calls this with the map it got from read; metadata in that map is replaced, not
	 * merged.
	 */
	private static synchronized void write(final IEventBRoot model, final Map<String, Object> settings)
			throws CoreException {
		/* The metadata is written first, then the settings. */
		Map<String, Object> metadata = new LinkedHashMap<>();
		metadata.put("fileType", FILE_TYPE);
		metadata.put("formatVersion", Long.valueOf(1));
		metadata.put("model", model.getComponentName());

		Map<String, Object> ordered = new LinkedHashMap<>();
		ordered.put("metadata", metadata);
		// Any stored metadata member is dropped and rebuilt from the current model, so the file
		// always starts with metadata, followed by the other members in the map's iteration order.
		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			if (!"metadata".equals(entry.getKey())) {
				ordered.put(entry.getKey(), entry.getValue());
			}
		}
		byte[] bytes = Json.write(ordered).getBytes(StandardCharsets.UTF_8);
		IFile file = file(model);
		// The parent is the trace folder; if it is missing it is created with force set and as a
		// local folder.
		IFolder folder = (IFolder) file.getParent();
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
		// setContents is called with force and keepHistory set, so the old contents stay in local
		// history; a new file is created with force set.
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(bytes), true, true, null);
		} else {
			file.create(new ByteArrayInputStream(bytes), true, null);
		}
		// Listeners run only after a write that succeeds; an exception from create or setContents
		// skips them.
		for (Runnable listener : LISTENERS) {
			listener.run();
		}
	}

	private static CoreException error(final String message, final Throwable cause) {
		// The message becomes the status message, which is what readError returns through
		// getMessage.
		return new CoreException(new Status(IStatus.ERROR, "de.brarotro.ui", message, cause));
	}
}
