package by.pellevan.med.plugins.aps;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;
import by.pellevan.med.plugins.middleware.CommandBuffer;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;

/**
 * Registration of the APS network. It holds the one bid service, which the waterfall middleware
 * sets up with the waterfall bus as its client RTB listener.
 */
public final class APSPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.APS,
            2020082400,
            "8.4.3");

    static final APSAdService adService = new APSAdService();

    /**
     * Runs on the SDK handler, which owns the bid service's state. Each APS item is replaced by a
     * copy priced with the held bid, or dropped when there is no bid, so no APS ad is fetched
     * without render data.
     */
    private static final WaterfallMiddlewarePlugin.Factory middleware = new WaterfallMiddlewarePlugin.Factory() {
        @Override
        public WaterfallMiddlewarePlugin create(PluginDeps deps, WaterfallBus bus) {
            adService.setup(deps, bus);
            return new WaterfallMiddlewarePlugin() {
                @Override
                public void modifyWaterfall(WaterfallData waterfallData, CommandBuffer commandBuffer) {
                    for (LineItem lineItem : waterfallData.getLineItems()) {
                        if (lineItem.getNetwork() != PluginNetwork.APS) {
                            continue;
                        }
                        LineItem priced = adService.getLineItem(lineItem);
                        if (priced == null) {
                            commandBuffer.remove(lineItem.getId());
                        } else {
                            commandBuffer.replace(lineItem.getId(), priced);
                        }
                    }
                }
            };
        }
    };

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                APSInit.factory,
                APSBanner.factory,
                APSInterstitial.factory,
                RewardedPlugin.NONE)
                .withMiddleware(middleware);
    }
}
