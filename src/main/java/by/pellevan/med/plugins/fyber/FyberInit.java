/*
 * Initializes the Inneractive SDK from an appId in the JSON parameters and reports the result
 * through the listener. In network test mode it turns on verbose logging. A consent listener is
 * registered with the privacy dependency and also run once right away, so the SDK's GDPR state
 * follows later consent changes. The returned config is built from the shared plugin config and
 * marked as needing the app to be started.
 */
package by.pellevan.med.plugins.fyber;

import android.util.Log;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.config.Mode;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class FyberInit implements InitPlugin {
    static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new FyberInit(deps);
        }
    };

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @RunAsync
    @Override
    public void init(JsonObject parameters, Listener listener) {
        try {
            // A missing key gives null, and an empty string is rejected the same way with code
            // -100.
            JsonElement appIdElement = parameters.get("appId");
            String appId = appIdElement == null ? null : appIdElement.getAsString();
            if(appId == null || appId.isEmpty()) {
                listener.onError(-100, "Fyber appId is empty", null);
                return;
            }

            // The application context is used, so initialization does not need an activity.
            InneractiveAdManager.initialize(_deps.contextReference.getAppContext(), appId);

            if(Mode.isNetworkInTestMode(PluginNetwork.Fyber)) {
                InneractiveAdManager.setLogLevel(Log.VERBOSE);
            }

            PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    // Three cases. Consent plus permission to collect sets consent to true.
                    // Applicability reported as false clears the consent data. Anything else, such
                    // as unknown applicability, sets consent to canCollectPersonalInfo, so it is
                    // false when collection is not allowed.
                    if (_deps.privacy.hasGdprConsent() && _deps.privacy.canCollectPersonalInfo()) {
                        InneractiveAdManager.setGdprConsent(true);
                    } else if (_deps.privacy.isGdprApplicable() == Boolean.FALSE) {
                        InneractiveAdManager.clearGdprConsentData();
                    } else {
                        InneractiveAdManager.setGdprConsent(_deps.privacy.canCollectPersonalInfo());
                    }
                }
            };
            _deps.privacy.addConsentListener(consentListener);
            consentListener.onConsentChanged(); // to set actual consent earlier
            listener.onInitialized();
        } catch (Exception e) {
            // Any exception, for example from getAsString on a non-string appId or from the SDK,
            // is reported with code 2, an empty message and the exception.
            listener.onError(2, "", e);
        }
    }

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private FyberInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(FyberPlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }
}
