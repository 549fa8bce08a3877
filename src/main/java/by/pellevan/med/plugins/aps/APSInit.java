/*
 * Initializes the Amazon SDK with the configured appId and the current activity, then hands the
 * same config to the shared ad service. A missing appId or activity ends init with an error. In
 * test mode it also turns on SDK logging and uses reflection to set a private test-mode flag and
 * enable caller info in the SDK log class. The listener hears of success before the service parses
 * its config and starts requesting bids.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.amazon.device.ads.AdRegistration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class APSInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new APSInit(deps);
        }
    };

    private final InitPluginConfig _config;
    private final PluginDeps _deps;

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    @RunAsync
    public void init(final JsonObject config, Listener listener) {
        final JsonElement appIdElem = config.get("appId");
        final String appId = (appIdElem == null) ? null : appIdElem.getAsString();
        // A missing element and an empty string both count as no appId.
        if (appId == null || appId.isEmpty()) {
            listener.onError(-100, "ASP appId is empty or null", null);
            return;
        }

        Activity activity = _deps.contextReference.getActivity();
        if (activity == null) {
            listener.onError(-900, "Can't get activity to init APS", null);
            return;
        }

        AdRegistration.getInstance(appId, activity);

        if (Mode.isNetworkInTestMode(PluginNetwork.APS)) {
            AdRegistration.enableLogging(true);
            // Reflection failures are only logged, so test-mode setup never blocks init.
            try {
                Field testModeField = AdRegistration.class.getDeclaredField("testMode");
                testModeField.setAccessible(true);
                testModeField.setBoolean(null, true);

                Class<?> dtbLogClass = Class.forName("com.amazon.device.ads.DtbLog");
                Method enableCallerInfoMethod = dtbLogClass.getDeclaredMethod("enableCallerInfo",  boolean.class);
                enableCallerInfoMethod.setAccessible(true);
                enableCallerInfoMethod.invoke(null, true);
            } catch (Exception e) {
                ConsoleLog.log(LogLevel.Error, "Can't set test mode is ASP", e);
            }
        }

        listener.onInitialized();
        // Service init is posted to the dependency handler, the same queue that runs the service's
        // request callbacks.
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSPlugin.adService.init(config);
            }
        });
    }

    private APSInit(PluginDeps deps) {
        this._deps = deps;
        // Built from the shared APS plugin config.
        this._config = new InitPluginConfig.Builder(APSPlugin.pluginConfig).build();
    }
}
