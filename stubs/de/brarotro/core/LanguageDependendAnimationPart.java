/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core;

/** The part of the animator that knows the modelling language of the loaded model. */
public interface LanguageDependendAnimationPart {
}
