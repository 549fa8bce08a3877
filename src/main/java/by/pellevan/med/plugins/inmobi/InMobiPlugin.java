package by.pellevan.med.plugins.inmobi;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

/**
 * Registration of the InMobi network. It has no adapters, so its line items get no plugin and fail
 * their attempt; it is still listed among the networks.
 */
public final class InMobiPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.InMobi,
            2020082400,
            "");

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                InitPlugin.NONE,
                BannerPlugin.NONE,
                InterstitialPlugin.NONE,
                RewardedPlugin.NONE);
    }
}
