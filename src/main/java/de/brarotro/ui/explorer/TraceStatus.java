package de.brarotro.ui.explorer;

import de.brarotro.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eventb.core.IContextRoot;
import org.eventb.core.IEventBRoot;
import org.eventb.core.IExtendsContext;
import org.eventb.core.IMachineRoot;
import org.eventb.core.IRefinesMachine;
import org.eventb.core.ISeesContext;
import org.rodinp.core.RodinDBException;

/**
 * <p>
 * Replay status of a trace. Stored as persistent properties of the trace file, together with a
 * fingerprint of the trace and of all models it depends on; the status only counts as long as
 * that fingerprint still matches.
 * </p>
 */
public final class TraceStatus {

	public enum Status {
		PERFECT, IMPERFECT, FAILED, UNKNOWN
	}

	/**
	 * These three properties make up the stored state. KEYS lists all of them so that saved and
	 * clear always handle the same set.
	 */
	private static final QualifiedName STATUS = name("replayStatus");
	private static final QualifiedName FINGERPRINT = name("replayFingerprint");
	private static final QualifiedName DETAIL = name("replayDetail");
	private static final QualifiedName[] KEYS = { STATUS, FINGERPRINT, DETAIL };

	private TraceStatus() {
	}

	private static QualifiedName name(final String localName) {
		return new QualifiedName("de.brarotro.ui", localName);
	}

	/** Stores the replay status with its fingerprint. */
	public static void store(final File traceFile, final IEventBRoot root, final Status status, final String detail) {
		// One location can map to several workspace files, or to none. With none, nothing is
		// stored and no listener is told.
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(traceFile.toURI())) {
			store(file, root, status, detail);
		}
	}

	/** Stores the replay status with its fingerprint. */
	public static void store(final IFile file, final IEventBRoot root, final Status status, final String detail) {
		// A missing file stores nothing and notifies no listener.
		if (!file.exists()) {
			return;
		}
		try {
			file.setPersistentProperty(STATUS, status.name());
			// The fingerprint is taken now, so a later get reports the status only while the trace
			// and every model it depends on are unchanged.
			file.setPersistentProperty(FINGERPRINT, fingerprint(file, root));
			file.setPersistentProperty(DETAIL,
					detail + ", " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
							.format(new Date()));
		} catch (CoreException e) {
			Logger.info("Could not store the replay status of " + file.getFullPath() + ": " + e.getMessage());
		}
		// Listeners run even when storing failed.
		for (Runnable listener : LISTENERS) {
			listener.run();
		}
	}

	/** Listeners notified whenever a replay status is (re)stored. */
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

	public static void addListener(final Runnable listener) {
		LISTENERS.add(listener);
	}

	public static void removeListener(final Runnable listener) {
		LISTENERS.remove(listener);
	}

	/** The stored status if the trace and its models are still the same as back then, else unknown. */
	public static Status get(final IFile file, final IEventBRoot root) {
		try {
			final String status = file.getPersistentProperty(STATUS);
			if (status == null) {
				return Status.UNKNOWN;
			}
			final String stored = file.getPersistentProperty(FINGERPRINT);
			// A stale fingerprint hides the status without deleting it. It counts again if the
			// files return to the hashed contents.
			if (stored == null || !stored.equals(fingerprint(file, root))) {
				return Status.UNKNOWN;
			}
			// A stored name that is not a constant throws IllegalArgumentException, which is
			// caught below as UNKNOWN.
			return Status.valueOf(status);
		} catch (CoreException | IllegalArgumentException e) {
			return Status.UNKNOWN;
		}
	}

	/** The details stored with the status, followed by the time of storing. */
	public static String getDetail(final IFile file) {
		try {
			return file.getPersistentProperty(DETAIL);
		} catch (CoreException e) {
			return null;
		}
	}

	/** Remembers the stored state before an operation that would lose it; see {@link #restoreIfMissing}. */
	public static Map<QualifiedName, String> saved(final IFile file) {
		final Map<QualifiedName, String> saved = new HashMap<>();
		try {
			for (QualifiedName key : KEYS) {
				final String value = file.getPersistentProperty(key);
				if (value != null) {
					saved.put(key, value);
				}
			}
		} catch (CoreException e) {
			// nothing to save
		}
		return saved;
	}

	/** Puts a saved state back, unless the file meanwhile carries a status of its own. */
	public static void restoreIfMissing(final IFile file, final Map<QualifiedName, String> saved) {
		try {
			// A status stored in the meantime wins over the saved one. An empty map restores
			// nothing.
			if (saved.isEmpty() || file.getPersistentProperty(STATUS) != null) {
				return;
			}
			for (Map.Entry<QualifiedName, String> entry : saved.entrySet()) {
				file.setPersistentProperty(entry.getKey(), entry.getValue());
			}
		} catch (CoreException e) {
			// cannot restore
		}
	}

	public static void clear(final IFile file) {
		try {
			for (QualifiedName key : KEYS) {
				file.setPersistentProperty(key, null);
			}
		} catch (CoreException e) {
			// nothing to clear
		}
	}

	/** What {@link #beforeEdit} remembered about a replayed trace. */
	public static final class Kept {
		final IEventBRoot root;
		final boolean valid;

		Kept(final IEventBRoot root, final boolean valid) {
			this.root = root;
			this.valid = valid;
		}
	}

	/** To be called before an edit that changes the fingerprint of the trace. */
	public static Kept beforeEdit(final IFile file, final IEventBRoot root) {
		// This must run before the edit, because the edit itself changes the trace hash and would
		// make get return UNKNOWN.
		return new Kept(root, get(file, root) != Status.UNKNOWN);
	}

	/** Re-stores the fingerprint of a trace whose status was valid before an edit. */
	public static void keepAfterEdit(final IFile file, final Kept kept) {
		if (!kept.valid || !file.exists()) {
			return;
		}
		try {
			// Only the fingerprint is renewed. The stored status and detail stay as they were.
			file.setPersistentProperty(FINGERPRINT, fingerprint(file, kept.root));
		} catch (CoreException e) {
			return;
		}
		for (Runnable listener : LISTENERS) {
			listener.run();
		}
	}

	static String fingerprint(final IFile trace, final IEventBRoot root) {
		// Sorting by path makes the result independent of the order in which dependencies were
		// found.
		final List<IEventBRoot> models = new ArrayList<>(dependencies(root));
		Collections.sort(models, new Comparator<IEventBRoot>() {
			@Override
			public int compare(final IEventBRoot a, final IEventBRoot b) {
				return a.getPath().toString().compareTo(b.getPath().toString());
			}
		});
		final StringBuilder all = new StringBuilder();
		all.append("trace=").append(hash(trace)).append('\n');
		for (IEventBRoot model : models) {
			final IResource resource = model.getRodinFile().getResource();
			// A vanished model hashes as "missing", so deleting it changes the fingerprint too.
			all.append(model.getPath()).append('=')
					.append(resource instanceof IFile && resource.exists() ? hash((IFile) resource) : "missing")
					.append('\n');
		}
		// Each line is "path=hash". The whole text is hashed once more into 64 hex characters.
		return sha256(all.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * This is a depth-first walk with an explicit stack. The root itself is part of the result.
	 */
	private static Set<IEventBRoot> dependencies(final IEventBRoot root) {
		final Set<IEventBRoot> result = new LinkedHashSet<>();
		final List<IEventBRoot> todo = new ArrayList<>();
		todo.add(root);
		while (!todo.isEmpty()) {
			final IEventBRoot model = todo.remove(todo.size() - 1);
			// A model seen before is skipped, so refinement or extension cycles end. A model that
			// does not exist stays in the result, so it is hashed as missing, but it is not
			// expanded.
			if (!result.add(model) || !model.exists()) {
				continue;
			}
			try {
				if (model instanceof IMachineRoot) {
					final IMachineRoot machine = (IMachineRoot) model;
					for (IRefinesMachine refines : machine.getRefinesClauses()) {
						if (refines.hasAbstractMachineName()) {
							todo.add(refines.getAbstractMachineRoot());
						}
					}
					for (ISeesContext sees : machine.getSeesClauses()) {
						if (sees.hasSeenContextName()) {
							todo.add(sees.getSeenContextRoot());
						}
					}
				} else if (model instanceof IContextRoot) {
					for (IExtendsContext ext : ((IContextRoot) model).getExtendsClauses()) {
						if (ext.hasAbstractContextName()) {
							todo.add(ext.getAbstractContextRoot());
						}
					}
				}
			} catch (RodinDBException e) {
				// A broken model just lacks its part of the dependencies; the trace itself is still hashed.
			}
		}
		return result;
	}

	private static final class CachedHash {
		final long stamp;
		final String hash;

		CachedHash(final long stamp, final String hash) {
			this.stamp = stamp;
			this.hash = hash;
		}
	}

	/**
	 * The hash of a file is reused while its modification stamp is unchanged. The placeholder
	 * results "missing" and "unreadable" are cached the same way.
	 */
	private static final Map<IFile, CachedHash> HASHES = new ConcurrentHashMap<>();

	private static String hash(final IFile file) {
		final long stamp = file.getModificationStamp();
		final CachedHash cached = HASHES.get(file);
		if (cached != null && cached.stamp == stamp) {
			return cached.hash;
		}
		String hash;
		try {
			// A file with no local location hashes as "missing". A read error hashes as
			// "unreadable", so both still yield a fingerprint.
			hash = file.getLocation() == null ? "missing"
					: sha256(Files.readAllBytes(file.getLocation().toFile().toPath()));
		} catch (IOException e) {
			hash = "unreadable";
		}
		HASHES.put(file, new CachedHash(stamp, hash));
		return hash;
	}

	private static String sha256(final byte[] bytes) {
		try {
			// Every Java platform must support SHA-256, so the catch below is not expected to run.
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
			final StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte gives two lowercase digits, even a negative one. For example, 0x0a
				// gives "0a" and (byte) -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
