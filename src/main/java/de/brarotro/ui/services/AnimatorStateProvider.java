/*
 * Keeps a boolean service flag in step with the animator. Each subclass computes the flag, and
 * this class recomputes it whenever the animator resets or its current state changes, then applies
 * it on the UI thread. It registers for both kinds of event on construction and unregisters on
 * dispose.
 */
package de.brarotro.ui.services;

import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;
import de.brarotro.ui.StaticListenerRegistry;

import org.eclipse.swt.widgets.Display;

public abstract class AnimatorStateProvider extends AbstractBoolProvider
		implements ILifecycleListener, IAnimationListener {

	public AnimatorStateProvider(String service) {
		super(service);
		setEnabled(computeEnabled());
		StaticListenerRegistry.registerListener((ILifecycleListener) this);
		StaticListenerRegistry.registerListener((IAnimationListener) this);
	}

	protected abstract boolean computeEnabled();

	@Override
	public void reset() {
		update();
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		update();
	}

	private void update() {
		// The flag is computed on the calling thread, and only setting it is deferred to the
		// display thread; once the display is disposed, nothing is set.
		final boolean enabled = computeEnabled();
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				setEnabled(enabled);
			}
		});
	}

	@Override
	public void dispose() {
		StaticListenerRegistry.unregisterListener((ILifecycleListener) this);
		StaticListenerRegistry.unregisterListener((IAnimationListener) this);
		super.dispose();
	}
}
