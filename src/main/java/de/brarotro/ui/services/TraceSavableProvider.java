/*
 * Turns its service on only when a model is loaded and the history position is above zero.
 */
package de.brarotro.ui.services;

import de.brarotro.core.Animator;

public class TraceSavableProvider extends AnimatorStateProvider {

	public static final String SERVICE = "de.brarotro.core.trace_savable";

	public TraceSavableProvider() {
		super(SERVICE);
	}

	@Override
	protected boolean computeEnabled() {
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded() || animator.getHistory().getCurrentPosition() <= 0) {
			return false;
		}

		return true;
	}
}
