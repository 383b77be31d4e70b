package de.brarotro.ui;

import de.brarotro.exceptions.ProBException;

import java.io.File;

/**
 * DotSource is a provider for Graphviz DOT files for display in the ProB GraphView.
 */
public interface DotSource {
	/**
	 * Writes DOT text into out; failures are reported as ProBException.
	 */
	void writeDot(File out) throws ProBException;
}
