package de.brarotro.ui.services;

import java.util.Collections;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * A source provider of one boolean variable, named by its service id, whose value is "enabled"
 * or "disabled" for the enablement expressions of plugin.xml.
 */
public abstract class AbstractBoolProvider extends AbstractSourceProvider {
	private final String service;
	private boolean enabled;

	protected AbstractBoolProvider(final String service) {
		this.service = service;
	}

	protected void setEnabled(final boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			fireSourceChanged(ISources.WORKBENCH, service, value());
		}
	}

	private String value() {
		return enabled ? "enabled" : "disabled";
	}

	@Override
	public Map<String, String> getCurrentState() {
		return Collections.singletonMap(service, value());
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { service };
	}

	@Override
	public void dispose() {
	}
}
