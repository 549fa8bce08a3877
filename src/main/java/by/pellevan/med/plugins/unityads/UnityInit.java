/*
 * Starts the Unity Ads plugin from a JSON config. It reads appId, requires a current activity and
 * calls UnityPlugin.init, and it reports onInitialized only when all of these succeed. Every
 * failure goes to listener.onError: a missing value gives -100, and an exception thrown anywhere
 * in the try block gives code 2.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;

import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class UnityInit
        implements InitPlugin
{
    static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new UnityInit(deps);
        }
    };

    private final PluginDeps _deps;
    /**
     * Built once in the constructor from UnityPlugin.pluginConfig and returned unchanged by
     * getConfig.
     */
    private final InitPluginConfig _config;

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    @RunAsync
    public void init(JsonObject config, Listener listener) {
        try {
            String appId = null;
            {
                // A missing key leaves appId null; a value that cannot be read as a string throws
                // and is caught below with code 2.
                JsonElement appIdElement = config.get("appId");
                if (appIdElement != null) {
                    appId = appIdElement.getAsString();
                }
            }

            // Both null and empty ids are rejected with -100 before any activity lookup.
            if (appId == null || appId.isEmpty()) {
                listener.onError(-100, "appId can't be empty", null);
                return;
            }

            Activity activity = _deps.contextReference.getActivity();

            if (activity == null) {
                listener.onError(-100, "Activity can't be null", null);
                return;
            }

            UnityPlugin.init(activity, appId, _deps);
        } catch (Exception e) {
            listener.onError(2, "Exception during initialization", e);
            return;
        }
        // Placed outside the try, so an exception thrown by onInitialized itself propagates and is
        // not reported as an initialization error.
        listener.onInitialized();
    }

    private UnityInit(PluginDeps deps) {
        _deps = deps;

        _config = new InitPluginConfig.Builder(UnityPlugin.pluginConfig).build();
    }
}
