package by.pellevan.med.plugins.fyber;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.fyber.inneractive.sdk.external.InneractiveErrorCode;

/**
 * Registration of the Fyber network and the mapping of its request errors.
 */
public final class FyberPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Fyber,
            2020082400,
            "7.7.2");

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                FyberInit.factory,
                FyberBanner.factory,
                FyberInterstitial.factory,
                RewardedPlugin.NONE);
    }

    /**
     * Errors of the app's or the spot's setup map to -100, every other code to 100. Callers handle
     * NO_FILL before calling this.
     */
    static int toSayErrorCode(InneractiveErrorCode errorCode) {
        switch (errorCode) {
            case UNKNOWN_APP_ID:
            case INVALID_INPUT:
            case UNSUPPORTED_SPOT:
            case SPOT_DISABLED:
                return -100;
            default:
                return 100;
        }
    }
}
