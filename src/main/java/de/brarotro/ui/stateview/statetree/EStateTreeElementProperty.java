package de.brarotro.ui.stateview.statetree;

/** What the value of a state view row is, for its colour. */
public enum EStateTreeElementProperty {
	TRUE, FALSE, NONBOOLEAN, INACTIVE, ERROR
}
