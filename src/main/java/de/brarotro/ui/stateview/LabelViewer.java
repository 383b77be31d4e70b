/*
 * Shows one input object in a single CLabel through the JFace viewer protocol. Setting the input
 * passes it through the content provider's convert method, stores the result as content, and
 * refreshes. Refresh asks each label, font, color and visibility interface that the label provider
 * implements about that content and pushes the answers onto the label. The selection is only
 * stored and handed back; it is never derived from the label.
 */
package de.brarotro.ui.stateview;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LabelViewer extends ContentViewer {
	private final CLabel label;
	/**
	 * Converted input that every provider call in refresh receives; it stays null until an input
	 * is set.
	 */
	private Object content;
	private ISelection selection;

	public static interface ISimpleContentProvider extends IContentProvider {

		Object convert(Object content);

	}

	public LabelViewer(Composite parent, int style) {
		this.label = new CLabel(parent, style);
		this.label.setText("");
	}

	public CLabel getLabel() {
		return label;
	}

	@Override
	public Control getControl() {
		return label;
	}

	@Override
	public ISelection getSelection() {
		return selection;
	}

	public void addMouseListener(MouseListener listener) {
		label.addMouseListener(listener);
	}

	@Override
	public void refresh() {
		IBaseLabelProvider provider = getLabelProvider();
		if (provider instanceof ILabelProvider) {
			ILabelProvider labelprovider = (ILabelProvider) provider;
			String text = labelprovider.getText(content);
			// A null text is mapped to the empty string, the same text the constructor sets.
			label.setText(text == null ? "" : text);
			label.setImage(labelprovider.getImage(content));
		}
		if (provider instanceof IFontProvider) {
			IFontProvider fontprovider = (IFontProvider) provider;
			label.setFont(fontprovider.getFont(content));
		}
		if (provider instanceof IColorProvider) {
			IColorProvider colorProvider = (IColorProvider) provider;
			label.setBackground(colorProvider.getBackground(content));
			label.setForeground(colorProvider.getForeground(content));
		}
		if (provider instanceof IVisibilityProvider) {
			IVisibilityProvider visibilityProvider = (IVisibilityProvider) provider;
			label.setVisible(visibilityProvider.isVisible(content));
		}
		// Repaints now so the new values show without waiting for the event loop.
		label.update();
	}

	@Override
	public void setSelection(final ISelection selection, final boolean reveal) {
		this.selection = selection;
	}

	@Override
	protected void inputChanged(final Object input, final Object oldInput) {
		super.inputChanged(input, oldInput);
		// The content provider must implement ISimpleContentProvider, otherwise this cast fails as
		// soon as an input is set.
		this.content = ((ISimpleContentProvider) getContentProvider())
				.convert(input);
		refresh();
	}

}
