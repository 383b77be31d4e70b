/*
 * Backs the Eclipse workspace interfaces with dynamic proxies over real files in a temporary
 * directory. A test can then write a model project, load it into the animator and read back
 * markers and properties without a running workspace. project writes the files and wraps the
 * directory through container. container, file and marker each answer the methods they handle, and
 * hand the rest to common, which throws for any name it does not know. Markers and persistent
 * properties live in static maps keyed by path and shared by all proxies and tests, so a new proxy
 * for a path sees what an earlier one stored.
 */
package de.brarotro.ui;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

import de.brarotro.core.Animator;
import de.brarotro.exceptions.ProBException;
import org.eventb.core.EventBModel;

/** Workspace files over a temporary folder (one folder is one project), and models loaded from them. */
public final class ModelFiles {
	/** The markers of the files, by path; a marker is its attributes, its type under "type". */
	private static final Map<Path, List<Map<String, Object>>> MARKERS = new ConcurrentHashMap<>();
	/** The persistent properties of the files, by path and name. */
	private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

	private ModelFiles() {
	}

	/** The folder as a project, with the files written into it, name and text in turn. */
	public static IProject project(final String... namesAndTexts) throws IOException {
		// Each call makes a fresh directory, so two projects with the same file names share no
		// files, markers or properties.
		final Path dir = Files.createTempDirectory("project");
		// Arguments come in pairs of name and text: ("M.bum", "machine M\n") writes one file
		// M.bum. With an odd count, reading the missing text fails before the last name is
		// written.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Files.writeString(dir.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
		}
		// The proxy implements both IProject and IFolder, so this cast holds.
		return (IProject) container(dir);
	}

	/** Loads the machine file of the project into the animator. */
	public static Animator load(final IProject project, final String machine) throws ProBException {
		final Animator animator = Animator.getAnimator();
		// The machine name is resolved against the project directory by the getFile case of
		// container.
		animator.load(EventBModel.rootOf(project.getFile(machine)));
		return animator;
	}

	/** A folder, standing for both a project and a folder of the workspace. */
	private static Object container(final Path dir) {
		// One proxy answers both interfaces, so getFolder and getProject can return it whichever
		// type the caller casts to.
		return Proxy.newProxyInstance(ModelFiles.class.getClassLoader(), new Class<?>[] { IProject.class, IFolder.class },
				(proxy, m, args) -> {
			switch (m.getName()) {
			case "getFile":
				// toString turns an IPath or a String argument alike into something the directory
				// can resolve.
				return file(dir.resolve(args[0].toString()));
			case "getFolder":
				return container(dir.resolve(args[0].toString()));
			case "create":
				// Creates missing parents too, and does nothing if the directory already exists.
				Files.createDirectories(dir);
				return null;
			case "getName":
				return dir.getFileName().toString();
			case "getFullPath":
			case "getLocation":
				// Full path and location are both the absolute file-system path here.
				return IPath.fromOSString(dir.toString());
			case "members":
				// Lists only the regular files directly inside, so subfolders are left out, sorted
				// by path for a fixed order. Try-with-resources closes the directory stream.
				try (var list = Files.list(dir)) {
					return list.filter(Files::isRegularFile).sorted().map(ModelFiles::file).toArray(IFile[]::new);
				}
			case "getDefaultCharset":
				return "UTF-8";
			case "exists":
				return Files.isDirectory(dir);
			case "isOpen":
				return true;
			case "findMarkers":
				final List<IMarker> found = new ArrayList<>();
				// Gathers the markers of every file under this directory and ignores the type and
				// depth arguments. Path.startsWith compares whole name elements, so a sibling
				// project12 does not match project1.
				MARKERS.forEach((path, markers) -> markers.stream().filter(a -> path.startsWith(dir))
						.forEach(a -> found.add(marker(path, a))));
				return found.toArray(new IMarker[0]);
			default:
				// Everything else, including equals, hashCode and toString, goes to common.
				return common(proxy, m.getName(), args, dir);
			}
		});
	}

	private static IFile file(final Path path) {
		return (IFile) Proxy.newProxyInstance(ModelFiles.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, m, args) -> {
					final String name = path.getFileName().toString();
					switch (m.getName()) {
					case "getContents":
						return Files.newInputStream(path);
					case "getFileExtension":
						// The text after the last dot: "M.bum" gives "bum" and "M.prob2trace"
						// gives "prob2trace". A name without a dot gives null.
						return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null;
					case "getName":
						return name;
					case "getFullPath":
					case "getLocation":
						return IPath.fromOSString(path.toString());
					case "getParent":
					case "getProject":
						// The parent directory answers both, so a file inside a subfolder reports
						// that subfolder as its project.
						return container(path.getParent());
					case "exists":
						return Files.exists(path);
					case "getModificationStamp":
						// -1 for a missing file, otherwise its last modification time in
						// milliseconds.
						return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
					case "getCharset":
						return "UTF-8";
					case "create":
						// CREATE_NEW makes create fail if the file already exists. The input
						// stream is read fully before writing.
						Files.write(path, ((InputStream) args[0]).readAllBytes(), StandardOpenOption.CREATE_NEW);
						return null;
					case "setContents":
					case "appendContents":
						// Both calls create a missing file. setContents truncates first, and
						// appendContents writes at the end.
						Files.write(path, ((InputStream) args[0]).readAllBytes(), StandardOpenOption.CREATE,
								m.getName().equals("setContents") ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
						return null;
					case "refreshLocal":
						return null;
					case "createMarker":
						// A new marker starts with only its type. Its attribute map is the stored
						// one, so setAttribute on the returned proxy is seen by later findMarkers
						// calls.
						final Map<String, Object> attributes = new ConcurrentHashMap<>(Map.of("type", args[0]));
						// A copy-on-write list lets marker lists be iterated by findMarkers while
						// markers are added.
						MARKERS.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(attributes);
						return marker(path, attributes);
					case "deleteMarkers":
						// Removes only this file's markers of exactly the given type. For a file
						// without markers, the removal runs on a throwaway list.
						MARKERS.getOrDefault(path, new ArrayList<>()).removeIf(a -> a.get("type").equals(args[0]));
						return null;
					case "findMarkers":
						// Each call wraps the stored maps in new marker proxies, which compare
						// equal only through common's path rule.
						return MARKERS.getOrDefault(path, List.of()).stream().filter(a -> a.get("type").equals(args[0]))
								.map(a -> marker(path, a)).toArray(IMarker[]::new);
					case "getWorkspace":
						return workspace();
					case "setPersistentProperty":
						// The key is the path, a space, and the string form of the property name.
						PROPERTIES.put(path + " " + args[0], (String) args[1]);
						return null;
					case "getPersistentProperty":
						return PROPERTIES.get(path + " " + args[0]);
					default:
						return common(proxy, m.getName(), args, path);
					}
				});
	}

	private static IMarker marker(final Path path, final Map<String, Object> attributes) {
		return (IMarker) Proxy.newProxyInstance(ModelFiles.class.getClassLoader(), new Class<?>[] { IMarker.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					case "getAttribute":
						final Object value = attributes.get(args[0]);
						// A missing attribute gives the caller's default when the two-argument
						// form is used, and null otherwise.
						return value == null && args.length > 1 ? args[1] : value;
					case "getResource":
						// Builds a fresh file proxy for the marked path.
						return file(path);
					default:
						return common(proxy, m.getName(), args, path);
					}
				});
	}

	/** A workspace that runs its operations at once. */
	private static IWorkspace workspace() {
		return (IWorkspace) Proxy.newProxyInstance(ModelFiles.class.getClassLoader(), new Class<?>[] { IWorkspace.class },
				(proxy, m, args) -> {
					// run executes the runnable at once on the calling thread, with a monitor that
					// discards progress. Any rule or flag arguments are ignored.
					if (m.getName().equals("run")) {
						((ICoreRunnable) args[0]).run(new NullProgressMonitor());
						return null;
					}
					// Every other method returns a rule factory whose methods all return null, so
					// each rule it hands out is null.
					return Proxy.newProxyInstance(ModelFiles.class.getClassLoader(),
							new Class<?>[] { IResourceRuleFactory.class }, (rules, rule, ruleArgs) -> null);
				});
	}

	private static Object common(final Object proxy, final String method, final Object[] args, final Path path) {
		switch (method) {
		case "equals":
			// Two objects are equal when the other is any proxy whose toString gives the same
			// path. A file proxy and a marker proxy on that file therefore compare equal, as do a
			// project and a folder for one directory.
			return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && args[0].toString().equals(path.toString());
		case "hashCode":
			// Hashes by path, which matches the equality above for proxies made here.
			return path.hashCode();
		case "toString":
			return path.toString();
		case "getAdapter":
			return null;
		default:
			// Throws with the method name, so a test shows which interface method the code under
			// test called.
			throw new UnsupportedOperationException(method);
		}
	}
}
