package de.brarotro.ui.theorymapping;

import de.brarotro.ui.ProbUiPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.IDescriptionProvider;

/**
 * The label provider for theory mapping files: every {@link MappingFileNode}
 * is rendered with the name of its {@code .ptm} file, the standard file icon
 * decorated with the ProB badge, and a description (through
 * {@link IDescriptionProvider}).
 */
public class MappingFilesLabelProvider extends LabelProvider
		implements IDescriptionProvider {

	/** The decorated icon, created lazily by {@link #getImage(Object)}. */
	private Image image;

	@Override
	public String getText(final Object element) {
		return element instanceof MappingFileNode
				? ((MappingFileNode) element).getFile().getName() : null;
	}

	@Override
	public Image getImage(final Object element) {
		if (!(element instanceof MappingFileNode)) {
			return null;
		}
		// A single image is shared by all nodes. It is owned by this provider and released in
		// dispose().
		if (image == null) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			Image fileIcon = workbench.getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_FILE);
			ImageDescriptor badge = ProbUiPlugin.imageDescriptorFromPlugin(
					"de.brarotro.ui", "icons/ovr_prob.png");
			// Without the badge the shared workbench icon is returned as it is. That image must
			// not be disposed, which dispose() checks.
			image = badge == null ? fileIcon
					: new DecorationOverlayIcon(fileIcon, badge,
							IDecoration.BOTTOM_RIGHT).createImage();
		}
		return image;
	}

	@Override
	public void dispose() {
		Image shared = PlatformUI.getWorkbench().getSharedImages()
				.getImage(ISharedImages.IMG_OBJ_FILE);
		if (image != null && image != shared) {
			image.dispose();
		}
		image = null;
		super.dispose();
	}

	@Override
	public String getDescription(final Object anElement) {
		if (!(anElement instanceof MappingFileNode)) {
			return null;
		}
		IFile file = ((MappingFileNode) anElement).getFile();
		// The theory is the file name without its extension, e.g. "/P/Reals.ptm" gives "Reals".
		String theory = file.getFullPath().removeFileExtension().lastSegment();
		return "ProB theory mapping file for the theory " + theory
				+ ": maps its axiomatic operators to constructs of ProB";
	}
}
