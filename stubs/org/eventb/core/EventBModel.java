/* Stand-in for the modelling platform's Event-B API, which cannot be had: a small working replacement. */
package org.eventb.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.rodinp.core.IElementType;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.IRodinFile;
import org.rodinp.core.IRodinProject;
import org.rodinp.core.RodinDBException;

/**
 * The contents of a machine ({@code *.bum}) or context ({@code *.buc}) file,
 * read from a plain text form, one clause per line ({@code #} starts a comment):
 *
 * <pre>
 * machine NAME | context NAME
 * refines MACHINE | sees CONTEXT | extends CONTEXT
 * variables x y
 * invariant PREDICATE       theorem PREDICATE
 * init x := EXPRESSION
 * event NAME                (then, for the event:)
 *   any p : SET
 *   when PREDICATE
 *   then x := EXPRESSION
 * set NAME = {a, b}         constant NAME = EXPRESSION   (or: sets, constants)
 * axiom PREDICATE           theory NAME
 * </pre>
 */
public final class EventBModel {

	/** An event: parameters with their sets, guards and assignments. */
	public static final class Event {
		public final String name;
		public final Map<String, String> parameters = new LinkedHashMap<>();
		public final List<String> guards = new ArrayList<>();
		public final Map<String, String> actions = new LinkedHashMap<>();

		Event(final String name) {
			this.name = name;
		}
	}

	public boolean machine;
	public String name;
	public final List<String> refines = new ArrayList<>();
	public final List<String> sees = new ArrayList<>();
	public final List<String> extendsContexts = new ArrayList<>();
	public final List<String> variables = new ArrayList<>();
	public final List<String> invariants = new ArrayList<>();
	public final List<String> theorems = new ArrayList<>();
	public final Map<String, String> initialisation = new LinkedHashMap<>();
	public final Map<String, Event> events = new LinkedHashMap<>();
	public final Map<String, String> sets = new LinkedHashMap<>();
	public final Map<String, String> constants = new LinkedHashMap<>();
	public final List<String> axioms = new ArrayList<>();
	public final List<String> theories = new ArrayList<>();

	/** Reads the model of a file. */
	public static EventBModel read(final IFile file) throws RodinDBException {
		final EventBModel model = new EventBModel();
		model.machine = "bum".equals(file.getFileExtension());
		model.name = file.getFullPath().removeFileExtension().lastSegment();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getContents(true),
				StandardCharsets.UTF_8))) {
			Event event = null;
			int number = 0;
			for (String line; (line = in.readLine()) != null;) {
				number++;
				final int hash = line.indexOf('#');
				final String text = (hash < 0 ? line : line.substring(0, hash)).trim();
				if (text.isEmpty()) {
					continue;
				}
				final int space = text.indexOf(' ');
				final String key = space < 0 ? text : text.substring(0, space);
				final String rest = space < 0 ? "" : text.substring(space + 1).trim();
				switch (key) {
				case "machine":
				case "context":
					break;
				case "refines":
					model.refines.add(rest);
					break;
				case "sees":
					model.sees.add(rest);
					break;
				case "extends":
					model.extendsContexts.add(rest);
					break;
				case "variables":
					for (String v : rest.split("[\\s,]+")) {
						if (!v.isEmpty()) {
							model.variables.add(v);
						}
					}
					break;
				case "invariant":
					model.invariants.add(rest);
					break;
				case "theorem":
					model.theorems.add(rest);
					break;
				case "init":
					put(model.initialisation, rest, ":=", file, number);
					break;
				case "event":
					event = new Event(rest);
					model.events.put(rest, event);
					break;
				case "any":
				case "when":
				case "then":
					if (event == null) {
						throw error(file, number, key + " outside an event");
					}
					if (key.equals("any")) {
						put(event.parameters, rest, ":", file, number);
					} else if (key.equals("when")) {
						event.guards.add(rest);
					} else {
						put(event.actions, rest, ":=", file, number);
					}
					break;
				case "set":
				case "sets":
					final int eq = rest.indexOf('=');
					model.sets.put((eq < 0 ? rest : rest.substring(0, eq)).trim(),
							eq < 0 ? "" : rest.substring(eq + 1).trim());
					break;
				case "constant":
				case "constants":
					put(model.constants, rest, "=", file, number);
					break;
				case "axiom":
					model.axioms.add(rest);
					break;
				case "theory":
					model.theories.add(rest);
					break;
				default:
					throw error(file, number, "unknown clause " + key);
				}
			}
		} catch (IOException | CoreException e) {
			throw new RodinDBException("Cannot read " + file.getFullPath() + ": " + e.getMessage(), e);
		}
		return model;
	}

	private static void put(final Map<String, String> map, final String text, final String separator,
			final IFile file, final int line) throws RodinDBException {
		final int at = text.indexOf(separator);
		if (at < 0) {
			throw error(file, line, "'" + separator + "' expected in " + text);
		}
		map.put(text.substring(0, at).trim(), text.substring(at + separator.length()).trim());
	}

	private static RodinDBException error(final IFile file, final int line, final String message) {
		return new RodinDBException(file.getFullPath() + ", line " + line + ": " + message, null);
	}

	/** The root of a model file: a machine root for {@code *.bum}, a context root for {@code *.buc}. */
	public static IEventBRoot rootOf(final IFile file) {
		return "bum".equals(file.getFileExtension()) ? new Machine(file) : new Context(file);
	}

	/** The model project of a workspace project. */
	public static IRodinProject projectOf(final IProject project) {
		return new Project(project);
	}

	/** The type of a root, given by the extension of its file. */
	static final class Type<T extends IInternalElement> implements IElementType<T> {
		private final String extension;
		private final IntFunction<T[]> arrays;

		Type(final String extension, final IntFunction<T[]> arrays) {
			this.extension = extension;
			this.arrays = arrays;
		}

		@Override
		public String getFileExtension() {
			return extension;
		}

		@Override
		public T[] newArray(final int size) {
			return arrays.apply(size);
		}
	}

	private static final class Project implements IRodinProject {
		private final IProject project;

		Project(final IProject project) {
			this.project = project;
		}

		@Override
		public IProject getProject() {
			return project;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends IInternalElement> T[] getRootElementsOfType(final IElementType<T> type)
				throws RodinDBException {
			final List<T> roots = new ArrayList<>();
			try {
				for (IResource member : project.members()) {
					if (member instanceof IFile && type.getFileExtension().equals(member.getFileExtension())) {
						roots.add((T) rootOf((IFile) member));
					}
				}
			} catch (CoreException e) {
				throw new RodinDBException(e.getMessage(), e);
			}
			return roots.toArray(type.newArray(0));
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof Project && ((Project) o).project.equals(project);
		}

		@Override
		public int hashCode() {
			return project.hashCode();
		}
	}

	/** An element inside a model file. */
	private static class Element implements IInternalElement, IIdentifierElement, IEvent {
		final Root root;
		final String name;

		Element(final Root root, final String name) {
			this.root = root;
			this.name = name;
		}

		@Override
		public IRodinProject getRodinProject() {
			return root.getRodinProject();
		}

		@Override
		public boolean exists() {
			// True whenever the file exists, even if the file no longer holds this element; the
			// platform checks for the element itself inside its file.
			return root.exists();
		}

		@Override
		public String getElementName() {
			return name;
		}

		@Override
		public String getHandleIdentifier() {
			return root.getHandleIdentifier() + "|" + name;
		}

		@Override
		public IRodinFile getRodinFile() {
			return root.getRodinFile();
		}

		@Override
		public boolean hasIdentifierString() {
			// Always true here; the platform answers whether the identifier attribute is actually
			// set on the element.
			return true;
		}

		@Override
		public String getIdentifierString() {
			return name;
		}

		@Override
		public String getLabel() {
			// Gives the element's name; the platform reads the label attribute and throws when it
			// is absent.
			return name;
		}
	}

	private static final class Variable extends Element implements IVariable {
		Variable(final Root root, final String name) {
			super(root, name);
		}
	}

	private static final class Constant extends Element implements IConstant {
		Constant(final Root root, final String name) {
			super(root, name);
		}
	}

	private static final class CarrierSet extends Element implements ICarrierSet {
		CarrierSet(final Root root, final String name) {
			super(root, name);
		}
	}

	private abstract static class Root implements IEventBRoot, IRodinFile {
		final IFile file;

		Root(final IFile file) {
			this.file = file;
		}

		EventBModel model() throws RodinDBException {
			// Each call parses the file again from its text form, so every getter that uses it
			// sees the file's current contents and reports a bad line as a RodinDBException; the
			// platform's model files are XML read through its database instead.
			return read(file);
		}

		IFile sibling(final String name, final String extension) {
			return file.getParent().getFile(org.eclipse.core.runtime.Path.fromPortableString(name + "." + extension));
		}

		Element[] elements(final List<String> names) {
			return names.stream().map(n -> new Element(this, n)).toArray(Element[]::new);
		}

		@Override
		public String getComponentName() {
			return file.getFullPath().removeFileExtension().lastSegment();
		}

		@Override
		public IPath getPath() {
			return file.getFullPath();
		}

		@Override
		public IFile getResource() {
			return file;
		}

		@Override
		public IRodinFile getRodinFile() {
			return this;
		}

		@Override
		public IRodinProject getRodinProject() {
			return new Project(file.getProject());
		}

		@Override
		public boolean exists() {
			return file.exists();
		}

		@Override
		public String getElementName() {
			return getComponentName();
		}

		@Override
		public String getHandleIdentifier() {
			return file.getFullPath().toString();
		}

		@Override
		public boolean equals(final Object o) {
			return o instanceof Root && ((Root) o).file.equals(file);
		}

		@Override
		public int hashCode() {
			return file.hashCode();
		}

		@Override
		public String toString() {
			return getComponentName();
		}
	}

	private static final class Machine extends Root implements IMachineRoot {
		Machine(final IFile file) {
			super(file);
		}

		@Override
		public IVariable[] getVariables() throws RodinDBException {
			return model().variables.stream().map(n -> new Variable(this, n)).toArray(IVariable[]::new);
		}

		@Override
		public IEvent[] getEvents() throws RodinDBException {
			return elements(new ArrayList<>(model().events.keySet()));
		}

		@Override
		public IRefinesMachine[] getRefinesClauses() throws RodinDBException {
			return model().refines.stream().map(n -> new IRefinesMachine() {
				public boolean hasAbstractMachineName() {
					return !n.isEmpty();
				}

				public IMachineRoot getAbstractMachineRoot() {
					return new Machine(sibling(n, "bum"));
				}
			}).toArray(IRefinesMachine[]::new);
		}

		@Override
		public ISeesContext[] getSeesClauses() throws RodinDBException {
			return model().sees.stream().map(n -> new ISeesContext() {
				public boolean hasSeenContextName() {
					return !n.isEmpty();
				}

				public IContextRoot getSeenContextRoot() {
					return new Context(sibling(n, "buc"));
				}
			}).toArray(ISeesContext[]::new);
		}
	}

	private static final class Context extends Root implements IContextRoot {
		Context(final IFile file) {
			super(file);
		}

		@Override
		public ICarrierSet[] getCarrierSets() throws RodinDBException {
			return model().sets.keySet().stream().map(n -> new CarrierSet(this, n)).toArray(ICarrierSet[]::new);
		}

		@Override
		public IConstant[] getConstants() throws RodinDBException {
			return model().constants.keySet().stream().map(n -> new Constant(this, n)).toArray(IConstant[]::new);
		}

		@Override
		public IExtendsContext[] getExtendsClauses() throws RodinDBException {
			return model().extendsContexts.stream().map(n -> new IExtendsContext() {
				public boolean hasAbstractContextName() {
					return !n.isEmpty();
				}

				public IContextRoot getAbstractContextRoot() {
					return new Context(sibling(n, "buc"));
				}
			}).toArray(IExtendsContext[]::new);
		}
	}
}
