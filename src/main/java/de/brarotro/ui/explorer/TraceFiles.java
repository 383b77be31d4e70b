package de.brarotro.ui.explorer;

import de.brarotro.ui.settings.Json;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eventb.core.IEventBRoot;

/**
 * Layout and helpers for trace files of a model: each model gets a folder
 * named after its component in its Rodin project, and the
 * {@code .prob2trace} files inside get an increasing sequence number
 * (for example {@code ProgValid_1.prob2trace}).
 */
public final class TraceFiles {

	/**
	 * Finds the first "modelName": "…" pair anywhere in the text without parsing the JSON. Escaped
	 * characters are allowed in the value.
	 */
	private static final Pattern MODEL_NAME = Pattern.compile("\"modelName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/**
	 * The cached model name of a trace file, together with the file's
	 * modification stamp it was read at.
	 */
	private static final class CachedName {

		final long stamp;

		final String modelName;

		CachedName(final long stamp, final String modelName) {
			this.stamp = stamp;
			this.modelName = modelName;
		}
	}

	/**
	 * Concurrent maps let the replay job and the UI thread share the caches.
	 */
	private static final Map<IFile, CachedName> CACHE = new ConcurrentHashMap<>();

	private TraceFiles() {
		// utility class
	}

	/**
	 * The folder holding the trace files of the model, located in the Rodin
	 * project of the model. It is not necessarily existing yet.
	 */
	public static IFolder folder(final IEventBRoot root) {
		// The folder sits at the top of the project and is named after the component.
		return root.getRodinProject().getProject().getFolder(root.getComponentName());
	}

	/**
	 * The existing {@code .prob2trace} files of the model in number order, or
	 * an empty list. Only files known to the workspace are reported.
	 */
	public static List<IFile> of(final IEventBRoot root) {
		IFolder folder = folder(root);
		if (!folder.exists()) {
			return Collections.emptyList();
		}
		List<IFile> result = new ArrayList<>();
		try {
			for (IResource member : folder.members()) {
				// Only direct members with the exact lowercase extension count. Subfolders are not
				// searched.
				if (member instanceof IFile && member.getName().endsWith(".prob2trace")) {
					result.add((IFile) member);
				}
			}
		} catch (CoreException e) {
			// A folder whose members cannot be listed is reported as empty.
			return Collections.<IFile>emptyList();
		}
		Collections.sort(result, BY_NAME_AND_NUMBER);
		return result;
	}

	/**
	 * The first unused {@code <componentName>_<n>.prob2trace} of the model.
	 * Neither a workspace file nor a plain file on disk is reused, so a stored
	 * trace is never overwritten.
	 */
	public static IFile nextFreeFile(final IEventBRoot root) {
		IFolder folder = folder(root);
		// Counts up from 1 and returns the first gap. With _1 and _3 present, _2 comes next.
		for (int n = 1;; n++) {
			IFile file = folder.getFile(root.getComponentName() + "_" + n + ".prob2trace");
			// The disk is checked as well, so files not yet known to the workspace are not
			// overwritten.
			if (!file.exists() && !file.getLocation().toFile().exists()) {
				return file;
			}
		}
	}

	/**
	 * {@code ProgValid_2.prob2trace} is displayed as {@code ProgValid_2}.
	 */
	public static String displayName(final IFile file) {
		String name = file.getName();
		return name.endsWith(".prob2trace") ? name.substring(0, name.length() - ".prob2trace".length()) : name;
	}

	/**
	 * The first {@code modelName} value found in the trace JSON, or null if
	 * there is none or the file cannot be read. The file is only read when its
	 * content changed.
	 */
	public static String modelName(final IFile file) {
		long stamp = file.getModificationStamp();
		CachedName cached = CACHE.get(file);
		// A null result is cached too, so a file without a model name is reread only after its
		// stamp changes.
		if (cached != null && cached.stamp == stamp) {
			return cached.modelName;
		}
		String modelName = null;
		if (file.getLocation() != null) {
			try {
				String text = new String(Files.readAllBytes(file.getLocation().toFile().toPath()),
						StandardCharsets.UTF_8);
				Matcher m = MODEL_NAME.matcher(text);
				if (m.find()) {
					// Only \" and \\ are unescaped. Other escapes stay as written.
					modelName = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
				}
			} catch (IOException e) {
				// no model name
			}
		}
		CACHE.put(file, new CachedName(stamp, modelName));
		return modelName;
	}

	/**
	 * The number of steps and the optional {@code description} of a trace
	 * file. Broken files are reported via the error field rather than thrown.
	 */
	public static final class Summary {

		final long stamp;

		public final int steps;

		public final String description;

		/**
		 * Non-null if the file could not be read or parsed.
		 */
		public final String error;

		Summary(final long stamp, final int steps, final String description, final String error) {
			this.stamp = stamp;
			this.steps = steps;
			this.description = description;
			this.error = error;
		}
	}

	private static final Map<IFile, Summary> SUMMARIES = new ConcurrentHashMap<>();

	/**
	 * The {@link Summary} of a trace file. The file is only read when its
	 * content changed.
	 */
	@SuppressWarnings("unchecked")
	public static Summary summary(final IFile file) {
		long stamp = file.getModificationStamp();
		Summary cached = SUMMARIES.get(file);
		if (cached != null && cached.stamp == stamp) {
			return cached;
		}
		Summary summary;
		try {
			if (file.getLocation() == null) {
				throw new IOException("not a local file");
			}
			Object json = Json.parse(new String(Files.readAllBytes(file.getLocation().toFile().toPath()),
					StandardCharsets.UTF_8));
			if (!(json instanceof Map)) {
				throw new IllegalArgumentException("not a JSON object");
			}
			Object steps = ((Map<String, Object>) json).get("transitionList");
			Object description = ((Map<String, Object>) json).get("description");
			// A missing transitionList gives 0 steps, and an empty description becomes null.
			summary = new Summary(stamp, steps instanceof List ? ((List<Object>) steps).size() : 0,
					description instanceof String && !((String) description).isEmpty() ? (String) description : null,
					null);
		} catch (IOException | RuntimeException e) {
			// A step count of -1 marks a summary that holds an error.
			summary = new Summary(stamp, -1, null, e.getMessage());
		}
		SUMMARIES.put(file, summary);
		return summary;
	}

	/**
	 * Numeric aware ordering: traces with the same name stem sort by their
	 * last number (up to 18 digits), all others alphabetically.
	 */
	private static final Comparator<IFile> BY_NAME_AND_NUMBER = new Comparator<IFile>() {

		// Group 2 is the last run of digits in the name without its extension, group 1 everything
		// before it, and group 3 the digit-free rest.
		private final Pattern numbered = Pattern.compile("(.*?)(\\d+)(\\D*)");

		@Override
		public int compare(final IFile a, final IFile b) {
			Matcher ma = numbered.matcher(displayName(a));
			Matcher mb = numbered.matcher(displayName(b));
			if (ma.matches() && mb.matches() && ma.group(1).equals(mb.group(1))
					&& ma.group(2).length() <= 18 && mb.group(2).length() <= 18) {
				int c = Long.compare(Long.parseLong(ma.group(2)), Long.parseLong(mb.group(2)));
				if (c != 0) {
					return c;
				}
			}
			// Ties, different stems and non-matching names use case-sensitive String order.
			return a.getName().compareTo(b.getName());
		}
	};
}
