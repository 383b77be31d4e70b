/*
 * Sets up the mapping-file editor's viewer. Colouring comes from a rule-based scanner through one
 * damager-repairer, and the background reconciler is switched off.
 */
package de.brarotro.ui.theorymapping;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * The editor configuration of the mapping files: the whole document is
 * coloured by a {@link MappingFileScanner}; there is no reconciler.
 *
 */
public class MappingFileConfiguration extends TextSourceViewerConfiguration {

	public MappingFileConfiguration(final IPreferenceStore preferenceStore) {
		super(preferenceStore);
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(
			final ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// A single DefaultDamagerRepairer both works out which region an edit damaged and
		// re-colours that region by running the scanner over it.
		DefaultDamagerRepairer dr =
				new DefaultDamagerRepairer(new MappingFileScanner());
		// Registered only for the default content type, so text in any other partition type would
		// stay uncoloured.
		reconciler.setDamager(dr,
				IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr,
				IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	@Override
	public IReconciler getReconciler(final ISourceViewer sourceViewer) {
		// Returning null installs no reconciler at all, so no background reconciling such as spell
		// checking runs.
		return null;
	}

}
