/*
 * Initializes the Vungle SDK with the appId from a JSON config and with banner auto-refresh
 * disabled. On success it registers a consent listener that pushes GDPR consent to Vungle, runs
 * that listener once, then reports the SDK initialized. On failure it reports the error and
 * schedules the same init call again after REINIT_INTERVAL.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

final class VungleInit implements InitPlugin {
  static final InitPlugin.Factory factory = new InitPlugin.Factory() {
    @Override
    public InitPlugin create(PluginDeps deps) {
      return new VungleInit(deps);
    }
  };

  @Override
  public InitPluginConfig getConfig() {
    return _config;
  }

  @Override
  public void init(final JsonObject config, final Listener listener) {
    // Any exception thrown in this block, including one from reading appId, is reported as code 2
    // with an empty message.
    try {
      JsonElement appIdJsonElement = config.get("appId");

      String appId = appIdJsonElement == null ? null : appIdJsonElement.getAsString();

      // A missing or empty appId fails with -100 and schedules no retry.
      if (appId == null || appId.isEmpty()) {
        listener.onError(-100, "Vungle appId is empty", null);
        return;
      }

      VungleSettings vungleSettings = (new VungleSettings.Builder())
          .disableBannerRefresh()
          .build();

      Vungle.init(appId, _deps.contextReference.getAppContext(), new InitCallback() {
        @Override public void onSuccess() {
          PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
            @Override
            public void onConsentChanged() {
              // Consent is pushed only when GDPR applicability is Boolean.TRUE; FALSE or null
              // leave Vungle's consent status unchanged.
              if (_deps.privacy.isGdprApplicable() == Boolean.TRUE) {
                Vungle.updateConsentStatus(
                    _deps.privacy.canCollectPersonalInfo() ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT,
                    "");
              }
            }
          };
          _deps.privacy.addConsentListener(consentListener);
          // Run once now, so the current consent reaches Vungle without waiting for a change.
          consentListener.onConsentChanged();

          listener.onInitialized();
        }

        @Override public void onError(VungleException exception) {
          // Codes 2, 3 and 16 are reported as 20 with only the exception text. Other codes are
          // reported as 2 with the exception attached.
          if (isKnownVungleError(exception)) {
            listener.onError(20, this.getClass().getSimpleName() + ".onError " + exception, null);
          }
          else {
            listener.onError(2, this.getClass().getSimpleName() + ".onError", exception);
          }

          // retry initialization after a delay
          _deps.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              _deps.log.logEvent(PluginNetwork.Vungle, "Reiniting vungle");
              // Re-entering init repeats until an attempt succeeds, so the listener may get
              // several onError calls. Each failed attempt schedules one more.
              init(config, listener);
            }
          }, REINIT_INTERVAL);
        }

        @Override
        public void onAutoCacheAdAvailable(String placementId) {
        }
      }, vungleSettings);
    }
    catch (Exception e) {
      listener.onError(2, "", e);
    }
  }

  private static boolean isKnownVungleError(VungleException exception) {
    return exception.getExceptionCode() == 3
        || exception.getExceptionCode() == 2
        || exception.getExceptionCode() == 16;
  }

  private VungleInit(PluginDeps deps) {
    _deps = deps;
    // Copies the shared Vungle plugin config and marks it as needing the app to have started.
    _config = (new InitPluginConfig.Builder(VunglePlugin.pluginConfig))
        .needsAppStarted(true)
        .build();
  }

  private static final long REINIT_INTERVAL = 30 * 1000;
  private final InitPluginConfig _config;
  private final PluginDeps _deps;
}
