/*
 * getList turns each registered PluginReg record into an adapter, but only when its init factory
 * returns a plugin. init builds the config and wraps the caller's Listener so results are posted
 * to the registry handler. It picks the caller's thread or the worker by reading RunAsync from the
 * plugin's init method. All adapters share one static single-thread worker, so RunAsync inits run
 * one at a time in the order they were submitted. The worker is created lazily and released by
 * finish.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.common.Registry;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one network's InitPlugin for InitManager. The plugin gets its network's init config from
 * the config store. An init marked with RunAsync runs on a worker thread; every result is posted
 * back to the registry handler.
 */
public final class InitAdapter {
    /**
     * Both callbacks run on the registry handler; onError comes only after the error has been sent
     * to the server log.
     */
    public interface Listener {
        void onError(InitAdapter adapter);

        void onInitialized(InitAdapter adapter);
    }

    /**
     * Shared by all adapters and read or replaced only under the class lock, in getWorker and
     * finish.
     */
    private static ExecutorService _worker;

    private final InitPlugin _plugin;
    private final Registry _registry;

    private InitAdapter(InitPlugin plugin, Registry registry) {
        _plugin = plugin;
        _registry = registry;
    }

    /**
     * One adapter for each registered network whose init factory creates a plugin.
     */
    public static ArrayList<InitAdapter> getList(Registry registry) {
        ArrayList<InitAdapter> adapters = new ArrayList<>();
        for (PluginReg.Record record : PluginReg.getRecords()) {
            InitPlugin plugin = record.getInitFactory().create(registry.pluginDeps);
            if (plugin != null) {
                adapters.add(new InitAdapter(plugin, registry));
            }
        }
        return adapters;
    }

    /**
     * Releases the worker thread once no init is running. A later RunAsync init starts a new one.
     */
    public static synchronized void finish() {
        // With no worker this does nothing. ExecutorService.shutdown still runs inits already
        // submitted but takes no new ones, so the field is cleared and getWorker makes a fresh
        // executor.
        if (_worker != null) {
            _worker.shutdown();
            _worker = null;
        }
    }

    private static synchronized ExecutorService getWorker() {
        if (_worker == null) {
            _worker = Executors.newSingleThreadExecutor();
        }
        return _worker;
    }

    public PluginNetwork getPluginNetwork() {
        // InitPluginConfig names the shared config getShared, RtbPluginConfig getSharedConfig.
        return _plugin.getConfig().getShared().getPluginNetwork();
    }

    public boolean needsAppStarted() {
        return _plugin.getConfig().needsAppStarted();
    }

    public boolean needsConfiguration() {
        return _plugin.getConfig().needsConfiguration();
    }

    public void init(final Listener listener) {
        // The config store is consulted only when the plugin needs configuration. A missing stored
        // config falls back to an empty JsonObject, so the plugin never gets null.
        JsonObject stored = needsConfiguration() ? _registry.config.getInitConfig(getPluginNetwork()) : null;
        final JsonObject config = stored != null ? stored : new JsonObject();
        final InitPlugin.Listener pluginListener = new InitPlugin.Listener() {
            @Override
            public void onInitialized() {
                // The post moves the result onto the registry handler, whether the plugin reports
                // from the worker, another thread, or synchronously inside init.
                _registry.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitialized(InitAdapter.this);
                    }
                });
            }

            @Override
            public void onError(final int code, final String message, @Nullable final Exception e) {
                _registry.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With an exception, the log call also records it and tags the call site.
                        if (e != null) {
                            _registry.serverLog.logError(getPluginNetwork(), code, message, e, "InitAdapter.init");
                        } else {
                            _registry.serverLog.logError(getPluginNetwork(), code, message);
                        }
                        listener.onError(InitAdapter.this);
                    }
                });
            }
        };

        if (isRunAsync()) {
            getWorker().execute(new Runnable() {
                @Override
                public void run() {
                    _plugin.init(config, pluginListener);
                }
            });
        } else {
            _plugin.init(config, pluginListener);
        }
    }

    /**
     * The check runs on every init call.
     */
    private boolean isRunAsync() {
        try {
            // The annotation is read from the concrete class's init method, so it must sit on the
            // implementation; method annotations are not inherited from the interface declaration.
            return _plugin.getClass()
                    .getMethod("init", JsonObject.class, InitPlugin.Listener.class)
                    .isAnnotationPresent(RunAsync.class);
        } catch (NoSuchMethodException e) {
            // This is treated as not async, so init runs on the caller's thread.
            return false;
        }
    }
}
