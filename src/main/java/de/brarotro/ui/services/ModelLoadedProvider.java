/*
 * Turns its service on exactly while the animator reports a loaded model, recomputed on each reset
 * or state change.
 */
package de.brarotro.ui.services;

import de.brarotro.core.Animator;

public class ModelLoadedProvider extends AnimatorStateProvider {

	public static final String SERVICE = "de.brarotro.core.model_loaded";

	public ModelLoadedProvider() {
		super(SERVICE);
	}

	@Override
	protected boolean computeEnabled() {
		return Animator.getAnimator().isMachineLoaded();
	}
}
