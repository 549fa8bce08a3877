package by.pellevan.med.plugins;

import android.os.Handler;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.log.ServerLog;

/**
 * What every plugin gets from the SDK. The objects are the registry's own, so state is not split.
 * handler is the SDK thread; mainHandler posts to the UI thread.
 */
public final class PluginDeps {
    public final MedHandler handler;
    public final Handler mainHandler;
    public final ContextReference contextReference;
    public final ServerLog log;
    public final PluginPrivacy privacy;
    public final PluginActLifecycle lifecycle;

    public PluginDeps(MedHandler handler, Handler mainHandler, ContextReference contextReference,
                      ServerLog log, PluginPrivacy privacy, PluginActLifecycle lifecycle) {
        this.handler = handler;
        this.mainHandler = mainHandler;
        this.contextReference = contextReference;
        this.log = log;
        this.privacy = privacy;
        this.lifecycle = lifecycle;
    }
}
