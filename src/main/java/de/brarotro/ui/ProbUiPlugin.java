package de.brarotro.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import de.brarotro.ui.ticket.ProBLogListener;

/**
 * The activator of the plug-in: holds its images, preferences and dialog
 * settings and sets going what the plug-in registers at start.
 */
public class ProbUiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.brarotro.ui";

	private static ProbUiPlugin plugin;

	private ProBLogListener logListener;

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		logListener = new ProBLogListener();
		Platform.addLogListener(logListener);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		Platform.removeLogListener(logListener);
		plugin = null;
		super.stop(context);
	}

	@Override
	protected void initializeImageRegistry(final ImageRegistry registry) {
		registry.put("IMG_PREFERENCES", imageDescriptorFromPlugin(PLUGIN_ID, "icons/preferences.png"));
	}

	public static ProbUiPlugin getDefault() {
		return plugin;
	}
}
