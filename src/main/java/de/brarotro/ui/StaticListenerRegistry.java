/*
 * Fans animation and lifecycle events out from the animator to views and providers. install puts
 * one forwarding instance on the animator. After that, components join or leave the static lists
 * at any time without touching the animator. Each event goes to the listeners in the order they
 * registered.
 */
package de.brarotro.ui;

import java.util.concurrent.CopyOnWriteArrayList;

import de.brarotro.core.Animator;
import de.brarotro.core.IAnimationListener;
import de.brarotro.core.ILifecycleListener;
import de.brarotro.core.domainobjects.Operation;
import de.brarotro.core.domainobjects.State;

/**
 * The listeners of views and providers, installed once on the animator at the plug-in's start:
 * each registered listener is told of every animation and lifecycle event.
 */
public final class StaticListenerRegistry implements IAnimationListener, ILifecycleListener {
	/**
	 * Copy-on-write lists let a listener register or unregister while an event is being
	 * dispatched; the loop keeps running over the snapshot it began with.
	 */
	private static final CopyOnWriteArrayList<IAnimationListener> ANIMATION = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<ILifecycleListener> LIFECYCLE = new CopyOnWriteArrayList<>();
	private static boolean installed;

	private StaticListenerRegistry() {
	}

	/** Registers the registry on the animator. */
	public static synchronized void install(final Animator animator) {
		// The flag is read and set only inside this synchronized method, so a second call adds no
		// second forwarder and no event is delivered twice.
		if (!installed) {
			final StaticListenerRegistry registry = new StaticListenerRegistry();
			animator.registerAnimationListener(registry);
			animator.registerLifecycleListener(registry);
			installed = true;
		}
	}

	public static void registerListener(final IAnimationListener listener) {
		// addIfAbsent keeps a listener that registers twice from getting each event twice.
		ANIMATION.addIfAbsent(listener);
	}

	public static void registerListener(final ILifecycleListener listener) {
		LIFECYCLE.addIfAbsent(listener);
	}

	public static void unregisterListener(final IAnimationListener listener) {
		ANIMATION.remove(listener);
	}

	public static void unregisterListener(final ILifecycleListener listener) {
		LIFECYCLE.remove(listener);
	}

	@Override
	public void currentStateChanged(final State currentState, final Operation operation) {
		for (IAnimationListener listener : ANIMATION) {
			listener.currentStateChanged(currentState, operation);
		}
	}

	@Override
	public void reset() {
		for (ILifecycleListener listener : LIFECYCLE) {
			listener.reset();
		}
	}
}
