package by.pellevan.med.plugins.saypromo;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.saypromo.SPAdManager;

/**
 * Registration of the SayPromo network. The appId stored by its init goes with every request; only
 * the interstitial has an RTB (adm) path.
 */
public final class SayPromoPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.SayPromo,
            2020082400,
            "1.3.0");

    /**
     * Set by SayPromoInit; null before init.
     */
    static volatile String _appId;

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                SayPromoInit.factory,
                BannerPlugin.NONE,
                SayPromoInterstitial.factory,
                SayPromoRewarded.factory)
                .withRtb(SayPromoRtb.factory, BannerPlugin.NONE, SayPromoInterstitial.factory, RewardedPlugin.NONE);
    }

    static String getAppId() {
        return _appId;
    }

    /**
     * Bad arguments map to -100, init failures to -900, show errors to 1, every other error to 100.
     */
    static int toSayErrorCode(SPAdManager.SayPromoAdsError error) {
        switch (error) {
            case INVALID_ARGUMENT:
                return -100;
            case INITIALIZE_FAILED:
                return -900;
            case SHOW_ERROR:
                return 1;
            default:
                return 100;
        }
    }

    static String toSayErrorMessage(SPAdManager.SayPromoAdsError error) {
        return "SayPromo error " + error;
    }
}
