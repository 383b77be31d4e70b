/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/** Writes to the platform's error log; errors there reach the user through the log listeners. */
public final class Logger {
	public static final String PLUGIN_ID = "de.brarotro.ui";

	/** Shows a message without blocking the user. */
	public interface NonModalNotifier {
		void notify(String message, String details);

		void notify(String message, String details, String actionLabel, Runnable action);
	}

	private static volatile NonModalNotifier notifier;

	private Logger() {
	}

	public static void setNonModalNotifier(final NonModalNotifier n) {
		notifier = n;
	}

	public static void info(final String message) {
		write(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/** @param severity an {@link IStatus} severity */
	public static void log(final int severity, final String message, final Exception e) {
		write(new Status(severity, PLUGIN_ID, message, e));
	}

	public static void notifyUser(final String message, final Exception e) {
		log(IStatus.ERROR, message, e);
	}

	public static void notifyUserNonModal(final String message, final String details) {
		notifyUserNonModal(message, details, null, null);
	}

	public static void notifyUserNonModal(final String message, final String details, final String actionLabel,
			final Runnable action) {
		final NonModalNotifier n = notifier;
		if (n == null) {
			info(details == null ? message : message + " " + details);
		} else {
			n.notify(message, details, actionLabel, action);
		}
	}

	private static void write(final IStatus status) {
		final ILog log = Platform.isRunning() ? Platform.getLog(Logger.class) : null;
		if (log == null) {
			System.err.println(status);
		} else {
			log.log(status);
		}
	}
}
