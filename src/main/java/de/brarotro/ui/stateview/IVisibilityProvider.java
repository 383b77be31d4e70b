/*
 * Label provider extension telling a viewer whether an element is visible.
 */
package de.brarotro.ui.stateview;

import org.eclipse.jface.viewers.IBaseLabelProvider;

public interface IVisibilityProvider extends IBaseLabelProvider {

	boolean isVisible(Object element);

}
