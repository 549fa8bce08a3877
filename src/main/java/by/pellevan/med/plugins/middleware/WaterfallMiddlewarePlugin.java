package by.pellevan.med.plugins.middleware;

import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.PluginDeps;

/**
 * Changes a waterfall before it is walked, by adding commands to the buffer. The waterfall itself
 * is not changed.
 */
public interface WaterfallMiddlewarePlugin {
    interface Factory {
        WaterfallMiddlewarePlugin create(PluginDeps deps, WaterfallBus bus);
    }

    /**
     * For a network with no middleware: creates nothing.
     */
    Factory NONE = new Factory() {
        @Override
        public WaterfallMiddlewarePlugin create(PluginDeps deps, WaterfallBus bus) {
            return null;
        }
    };

    void modifyWaterfall(WaterfallData waterfallData, CommandBuffer commandBuffer);
}
