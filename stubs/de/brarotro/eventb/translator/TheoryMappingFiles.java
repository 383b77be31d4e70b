/* Stand-in for the modelling platform's theory translator, which cannot be had: a small working replacement. */
package de.brarotro.eventb.translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eventb.core.EventBModel;

/**
 * The theories a project uses and the mapping files ({@code NAME.ptm}) beside them. A model file
 * names a theory with a {@code theory NAME} clause; the theory is the file {@code NAME.theory} in
 * the project itself or in another open project, one declaration per line ({@code #} starts a
 * comment):
 *
 * <pre>
 * operator NAME(x : S, y)   an axiomatic operator with its arguments and their types
 * type NAME(T)              an axiomatic type, its arguments optional
 * </pre>
 */
public final class TheoryMappingFiles {

	/** An axiomatic operator or type of a theory. */
	public static final class AxiomaticOperator {
		public final String name;
		public final List<String> arguments = new ArrayList<>();
		public final List<String> argumentTypes = new ArrayList<>();
		public final boolean type;

		AxiomaticOperator(final String name, final boolean type) {
			this.name = name;
			this.type = type;
		}
	}

	/** A theory with its axiomatic operators and types. */
	public static final class Theory {
		public final String name;
		/** The project that holds the theory, and its mapping file. */
		public final IProject project;
		public final List<AxiomaticOperator> operators;

		Theory(final String name, final IProject project, final List<AxiomaticOperator> operators) {
			this.name = name;
			this.project = project;
			this.operators = operators;
		}

		/** The mapping file of the theory, which need not exist. */
		public IFile mappingFile() {
			return project.getFile(name + ".ptm");
		}
	}

	/** A mapped operator line: {@code operator "NAME" internal {TAG}}. */
	static final Pattern MAPPING = Pattern.compile("operator\\s+\"([^\"]*)\"\\s+internal\\s+\\{([^}]*)\\}\\s*;?");

	private static final Pattern DECLARATION = Pattern.compile("(operator|type)\\s+(\\w+)\\s*(?:\\((.*)\\))?");

	private TheoryMappingFiles() {
	}

	/** The theories are read by this stand-in itself. */
	public static boolean isTheoryPluginInstalled() {
		return true;
	}

	/** The theories that the models of the project name, those without axiomatic operators left out. */
	public static List<Theory> theoriesOf(final IProject project) throws CoreException {
		final Set<String> names = new LinkedHashSet<>();
		for (IResource member : project.members()) {
			if (member instanceof IFile && Arrays.asList("bum", "buc").contains(member.getFileExtension())) {
				names.addAll(EventBModel.read((IFile) member).theories);
			}
		}
		final List<Theory> theories = new ArrayList<>();
		for (String name : names) {
			final Theory theory = read(name, project);
			if (!theory.operators.isEmpty()) {
				theories.add(theory);
			}
		}
		return theories;
	}

	/** The theory of a mapping file, which shares its name. */
	public static Theory theoryOf(final IFile mappingFile) throws CoreException {
		return read(mappingFile.getFullPath().removeFileExtension().lastSegment(), mappingFile.getProject());
	}

	/** The operators and types that the mapping file of the theory maps; empty when it is missing. */
	public static Set<String> mappedOperators(final Theory theory) throws CoreException {
		final Set<String> mapped = new LinkedHashSet<>();
		final IFile file = theory.mappingFile();
		if (file.exists()) {
			for (String line : lines(file)) {
				final Matcher m = MAPPING.matcher(withoutComment(line, "//").trim());
				if (m.matches()) {
					mapped.add(m.group(1));
				}
			}
		}
		return mapped;
	}

	private static Theory read(final String name, final IProject project) throws CoreException {
		IFile file = project.getFile(name + ".theory");
		if (!file.exists()) {
			for (IProject other : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (other.isOpen() && other.getFile(name + ".theory").exists()) {
					file = other.getFile(name + ".theory");
					break;
				}
			}
		}
		if (!file.exists()) {
			throw failure("The theory " + name + " is not found: there is no " + name + ".theory in an open project");
		}
		final Map<String, AxiomaticOperator> operators = new LinkedHashMap<>();
		int number = 0;
		for (String line : lines(file)) {
			number++;
			final String text = withoutComment(line, "#").trim();
			if (text.isEmpty()) {
				continue;
			}
			final Matcher m = DECLARATION.matcher(text);
			if (!m.matches()) {
				throw failure(file.getFullPath() + ", line " + number + ": expected operator NAME(x : S) or type NAME");
			}
			final AxiomaticOperator operator = new AxiomaticOperator(m.group(2), m.group(1).equals("type"));
			for (String argument : m.group(3) == null ? new String[0] : m.group(3).split(",")) {
				final String[] parts = argument.split(":", 2);
				operator.arguments.add(parts[0].trim());
				if (parts.length > 1) {
					operator.argumentTypes.add(parts[1].trim());
				}
			}
			operators.put(operator.name, operator);
		}
		return new Theory(name, file.getProject(), Collections.unmodifiableList(new ArrayList<>(operators.values())));
	}

	static String withoutComment(final String line, final String start) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '"') {
				quoted = !quoted;
			} else if (!quoted && line.startsWith(start, i)) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	private static List<String> lines(final IFile file) throws CoreException {
		final List<String> lines = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getContents(true),
				StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				lines.add(line);
			}
		} catch (IOException e) {
			throw failure("Cannot read " + file.getFullPath() + ": " + e.getMessage());
		}
		return lines;
	}

	private static CoreException failure(final String message) {
		return new CoreException(new Status(IStatus.ERROR, "de.brarotro.eventb.translator", message));
	}
}
