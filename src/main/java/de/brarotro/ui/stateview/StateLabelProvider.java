/*
 * Derives the text and foreground color that the state view shows for a static element in a given
 * state, by looking up the element's state-dependent value. No image or background is ever
 * supplied. A null state is treated like an element that has no value.
 */
package de.brarotro.ui.stateview;

import de.brarotro.core.domainobjects.State;
import de.brarotro.ui.stateview.statetree.EStateTreeElementProperty;
import de.brarotro.ui.stateview.statetree.StateDependendElement;
import de.brarotro.ui.stateview.statetree.StaticStateElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class StateLabelProvider {

	public Image getImage(final State state, final StaticStateElement element) {
		return null;
	}

	/**
	 * Returns the value string in this state, or null for a null element, a null state or a
	 * missing value.
	 */
	public String getText(final State state, final StaticStateElement element) {
		if (element != null) {
			StateDependendElement dynElement = getStateDependendElement(state,
					element);
			return dynElement == null ? null : dynElement.getValue();
		}
		return null;
	}

	public Color getBackground(final State model,
			final StaticStateElement element) {
		return null;
	}

	/**
	 * Colors follow the value's property: FALSE is red, TRUE dark green, ERROR magenta and
	 * INACTIVE gray. A missing state or value gives gray, and any other property gives black.
	 */
	public Color getForeground(final State state, boolean hasChanged,
			final StaticStateElement element) {
		EStateTreeElementProperty property = getPropertyValue(state, element);
		int colorcst = SWT.COLOR_BLACK;
		if (property != null) {
			switch (property) {
			case FALSE:
				colorcst = SWT.COLOR_RED;
				break;
			case NONBOOLEAN:
				// A non-boolean property may still hold the text TRUE or FALSE, which is colored
				// like a boolean; any other value turns blue only when hasChanged is set.
				if ("TRUE".equals(element.getValue(state).getValue())) {
					colorcst = SWT.COLOR_DARK_GREEN;
				} else if ("FALSE".equals(element.getValue(state).getValue())) {
					colorcst = SWT.COLOR_RED;
				} else if (hasChanged) {
					colorcst = SWT.COLOR_BLUE;
				} else {
					colorcst = SWT.COLOR_BLACK;
				}
				break;
			case TRUE:
				colorcst = SWT.COLOR_DARK_GREEN;
				break;
			case ERROR:
				colorcst = SWT.COLOR_MAGENTA;
				break;
			case INACTIVE:
				colorcst = SWT.COLOR_GRAY;
				break;
			default:
				break;
			}
		} else {
			colorcst = SWT.COLOR_GRAY;
		}
		return Display.getCurrent().getSystemColor(colorcst);
	}

	private static EStateTreeElementProperty getPropertyValue(State state,
			StaticStateElement elem) {
		StateDependendElement sde = getStateDependendElement(state, elem);
		return sde == null ? null : sde.getProperty();
	}

	private static StateDependendElement getStateDependendElement(State state,
			StaticStateElement elem) {
		// Only the state is guarded; elem is dereferenced, so callers such as getForeground need a
		// non-null element.
		return state == null ? null : elem.getValue(state);
	}
}
