package by.pellevan.med.common;

import android.os.Handler;
import android.os.Looper;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.config.Config;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.WaterfallMiddleware;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.rtb.RtbManager;

/**
 * Builds each SDK part once, in the order they need each other. It runs while SayMedManager is
 * being built, so no part may touch a Context or the data source here; Context comes with the
 * init calls. The plugins get the same handler, log, privacy and lifecycle through pluginDeps.
 */
public final class Registry {
    /**
     * The SDK's thread. Every SayMed operation is posted here, and SDK state is touched only here.
     */
    public final MedHandler handler;
    public final Handler mainHandler;
    public final ContextReference contextReference;
    public final ServerLog serverLog;
    public final PluginActLifecycle lifecycle;
    public final Privacy privacy;
    public final Config config;
    public final Connectivity connectivity;
    public final ServerFacade server;
    public final InitManager initManager;
    public final PluginDeps pluginDeps;
    public final WaterfallMiddleware waterfallMiddleware;
    public final RtbManager rtbManager;

    public Registry(ContextReference contextReference, RequestDataSource dataSource) {
        this.contextReference = contextReference;
        handler = new MedHandler(Looper.getMainLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        serverLog = new ServerLog(this);
        lifecycle = new PluginActLifecycle(contextReference);
        privacy = new Privacy(this);
        config = new Config(this);
        connectivity = new Connectivity(this);
        server = new ServerFacade(dataSource, serverLog, this);
        initManager = new InitManager(this);
        pluginDeps = new PluginDeps(handler, mainHandler, contextReference, serverLog, privacy, lifecycle);
        waterfallMiddleware = new WaterfallMiddleware(this);
        rtbManager = new RtbManager(this);
    }
}
