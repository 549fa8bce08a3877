package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

/**
 * The network's init failed, so no RTB token is asked for.
 */
public final class RtbPluginNotInitializedException extends Exception {
    public RtbPluginNotInitializedException(PluginNetwork network) {
        super("RTB plugin " + network + " is not initialized");
    }
}
