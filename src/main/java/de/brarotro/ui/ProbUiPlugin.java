package de.brarotro.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import de.brarotro.core.Animator;
import de.brarotro.logging.Logger;
import de.brarotro.ui.ticket.NonModalNotification;
import de.brarotro.ui.ticket.ProBLogListener;
import de.brarotro.ui.theorymapping.CreateTheoryMappingFiles;
import de.brarotro.ui.theorymapping.MappingFileValidator;

/**
 * The activator of the plug-in: holds its images, preferences and dialog
 * settings and sets going what the plug-in registers at start.
 */
public class ProbUiPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.brarotro.ui";

	private static ProbUiPlugin plugin;

	private static ProBLogListener logListener;

	/**
	 * Run by the workbench once its display exists (extension
	 * org.eclipse.ui.startup): activates the plug-in and installs what needs
	 * the display.
	 */
	public static final class Startup implements IStartup {
		@Override
		public void earlyStartup() {
			logListener = new ProBLogListener();
			Platform.addLogListener(logListener);
			getDefault().getLog().info("ProB UI started");
		}
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		StaticListenerRegistry.install(Animator.getAnimator());
		Logger.setNonModalNotifier(new NonModalNotification());
		CreateTheoryMappingFiles.register();
		MappingFileValidator.register();
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		if (logListener != null) {
			Platform.removeLogListener(logListener);
		}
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
