/*
 * Turns its service on only while a model is loaded and the Event-B part's root is a context root.
 */
package de.brarotro.ui.services;

import de.brarotro.core.Animator;
import de.brarotro.core.LanguageDependendAnimationPart;
import de.brarotro.core.langdep.EventBAnimatorPart;

import org.eventb.core.IContextRoot;

public class ContextLoadedProvider extends AnimatorStateProvider {

	public static final String SERVICE = "de.brarotro.core.context_loaded";

	public ContextLoadedProvider() {
		super(SERVICE);
	}

	@Override
	protected boolean computeEnabled() {
		Animator animator = Animator.getAnimator();
		if (!animator.isMachineLoaded()) {
			return false;
		}
		LanguageDependendAnimationPart ldp = animator.getLanguageDependendPart();
		// Any other language part, or an Event-B root that is not a context, gives false.
		if (ldp instanceof EventBAnimatorPart && ((EventBAnimatorPart) ldp).getRoot() instanceof IContextRoot) {
			return true;
		}
		return false;
	}
}
