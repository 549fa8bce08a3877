package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginReg;

import com.vungle.warren.error.VungleException;

/**
 * Registration of the Vungle network and the mapping of its exception codes.
 */
public final class VunglePlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Vungle,
            2020082400,
            "6.7.1");

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                VungleInit.factory,
                VungleBannerPlugin.factory,
                VungleInterstitial.factory,
                VungleRewarded.factory);
    }

    /**
     * An unknown placement maps to -100, an SDK that is not initialized to -900, every other code
     * to 100. Callers handle the no-fill codes before calling this.
     */
    static int toSayErrorCode(int exceptionCode) {
        switch (exceptionCode) {
            case VungleException.PLACEMENT_NOT_FOUND:
                return -100;
            case VungleException.NOT_INITIALIZED:
                return -900;
            default:
                return 100;
        }
    }
}
