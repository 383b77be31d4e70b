/*
 * Supplies the explorer's text, icons and hover descriptions for the traces folder node and for
 * each trace under it; other elements get null. A trace's replay status comes from TraceStatus for
 * the trace file and the model root of its parent. The status picks the description wording and a
 * corner badge on the file icon. Badged icons are built on first use and cached per status, and
 * dispose releases the images this provider created.
 */
package de.brarotro.ui.explorer;

import de.brarotro.ui.ProbUiPlugin;
import de.brarotro.ui.explorer.TraceStatus.Status;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.IDescriptionProvider;

/**
 * Labels, icons and descriptions of the traces nodes in the explorer. The icon
 * of a trace carries an overlay that shows its replay status for the current
 * model.
 */
public class TracesLabelProvider extends LabelProvider implements
		IDescriptionProvider {

	/**
	 * Holds at most one image per status: either the shared file icon itself or an overlay image
	 * this provider created and must dispose.
	 */
	private final Map<Status, Image> images = new EnumMap<Status, Image>(
			Status.class);

	@Override
	public String getText(final Object element) {
		if (element instanceof TracesNode)
			return "Traces";
		if (element instanceof TraceNode)
			return TraceFiles.displayName(((TraceNode) element).getFile());
		return null;
	}

	@Override
	public Image getImage(final Object element) {
		if (element instanceof TracesNode)
			return shared().getImage(ISharedImages.IMG_OBJ_FOLDER);
		if (element instanceof TraceNode)
			return image(status(((TraceNode) element)));
		return null;
	}

	@Override
	public String getDescription(final Object element) {
		if (element instanceof TracesNode)
			return "ProB traces of " + ((TracesNode) element).getRoot()
					.getComponentName();
		if (!(element instanceof TraceNode))
			return null;
		final TraceNode trace = (TraceNode) element;
		final String recordedFor = TraceFiles.modelName(trace.getFile());
		// The suffix appears only when the trace names a model that differs from the current
		// component, e.g. a trace recorded for M0 shown under M1 reads "name (recorded for M0)".
		final String name = TraceFiles.displayName(trace.getFile())
				+ (recordedFor == null
						|| recordedFor.equals(trace.getParent().getRoot()
								.getComponentName()) ? "" : " (recorded for "
						+ recordedFor + ")");
		final String detail = TraceStatus.getDetail(trace.getFile());
		switch (status(trace)) {
		case PERFECT:
			return name + ": replayed perfectly (" + detail + ")";
		case IMPERFECT:
			return name + ": replayed imperfectly (" + detail + ")";
		case FAILED:
			return name + ": replay failed (" + detail + ")";
		// Any status without its own case gets this text, and no detail is fetched into it.
		default:
			return name + ": not replayed for the current model";
		}
	}

	private static Status status(final TraceNode trace) {
		return TraceStatus.get(trace.getFile(), trace.getParent().getRoot());
	}

	private Image image(final Status status) {
		Image image = images.get(status);
		if (image == null) {
			final ImageDescriptor overlay = overlay(status);
			final Image file = shared().getImage(ISharedImages.IMG_OBJ_FILE);
			// With no badge the workbench's shared image is cached as is, so dispose must skip it.
			image = overlay == null ? file
					: new DecorationOverlayIcon(file, overlay,
							IDecoration.BOTTOM_LEFT).createImage();
			images.put(status, image);
		}
		return image;
	}

	/**
	 * The file icon with the badge for a trace status -- or the plain file
	 * icon for a status without a badge.
	 */
	public static ImageDescriptor descriptor(final Status status) {
		final ImageDescriptor overlay = overlay(status);
		final Image file = shared().getImage(ISharedImages.IMG_OBJ_FILE);
		// Unlike image(), this builds a new descriptor on every call and caches nothing.
		return overlay == null ? shared().getImageDescriptor(
				ISharedImages.IMG_OBJ_FILE) : new DecorationOverlayIcon(file,
				overlay, IDecoration.BOTTOM_LEFT);
	}

	private static ImageDescriptor overlay(final Status status) {
		switch (status) {
		case PERFECT:
			return ProbUiPlugin.imageDescriptorFromPlugin("de.brarotro.ui",
					"icons/ovr_success.png");
		case IMPERFECT:
			return shared().getImageDescriptor(
					ISharedImages.IMG_DEC_FIELD_WARNING);
		case FAILED:
			return ProbUiPlugin.imageDescriptorFromPlugin("de.brarotro.ui",
					"icons/ovr_error.png");
		default:
			// Null means no badge, so both callers fall back to the plain file icon.
			return null;
		}
	}

	private static ISharedImages shared() {
		return PlatformUI.getWorkbench().getSharedImages();
	}

	@Override
	public void dispose() {
		final Image file = shared().getImage(ISharedImages.IMG_OBJ_FILE);
		// Compared by identity because the shared file icon belongs to the workbench, not to this
		// provider.
		for (final Image image : images.values())
			if (image != file)
				image.dispose();
		images.clear();
		super.dispose();
	}

}
