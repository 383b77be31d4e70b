/* Stand-in for the animator core, which cannot be had: a small working replacement. */
package de.brarotro.core.command;

public class GetCurrentPreferencesCommand {
}
