/*
 * Lets registered middleware plugins rewrite a waterfall's line items before it is used. init
 * stores the bus and, on its first call only, builds the plugin list from the PluginReg records.
 * Factories that return null are skipped. modifyWaterfall must run after init; otherwise it logs
 * error -900 and returns its input unchanged. Plugins do not edit the data directly: each one adds
 * commands to a single shared CommandBuffer. The buffer is then applied once to the line items
 * from copyLineItems, giving a new WaterfallData with the same id, ad type and walk strategy.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.middleware.CommandBuffer;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;

import java.util.ArrayList;

public final class WaterfallMiddleware {
    private WaterfallBus _bus;
    private ArrayList<WaterfallMiddlewarePlugin> _plugins;
    final private Registry _registry;

    public WaterfallMiddleware(Registry registry) {
        _registry = registry;
    }

    /**
     * The commands are applied to the list returned by copyLineItems, not to the input object, and
     * the result is wrapped in a fresh WaterfallData.
     */
    private WaterfallData executeCommandBuffer(WaterfallData waterfallData, CommandBuffer commandBuffer) {
        ArrayList<LineItem> items = waterfallData.copyLineItems();
        commandBuffer.apply(items, _registry.serverLog, _registry.pluginDeps);
        return new WaterfallData(waterfallData.getId(), waterfallData.getAdType(), items, waterfallData.getWalkStrategy());
    }

    public void init(WaterfallBus bus) {
        _bus = bus;
        // Plugins are created only once. A later init replaces _bus, but existing plugins keep the
        // bus they were given by create.
        if (_plugins == null) { initPlugins(); }
    }

    private void initPlugins() {
        _plugins = new ArrayList<>();
        for (PluginReg.Record record : PluginReg.getRecords()) {
            WaterfallMiddlewarePlugin plugin = record.getMiddleware().create(_registry.pluginDeps, _bus);
            if (plugin != null) { _plugins.add(plugin); }
        }
    }

    public WaterfallData modifyWaterfall(WaterfallData waterfallData) {
        if (_plugins == null) {
            _registry.serverLog.logError(-900, "WaterfallMiddleware plugins == null");
            return waterfallData;
        }

        if (_plugins.isEmpty()) { return waterfallData; }

        CommandBuffer commandBuffer = new CommandBuffer();
        for (WaterfallMiddlewarePlugin plugin : _plugins) {
            // A throwing plugin is logged under its class name and the loop moves on. Commands it
            // added before throwing stay in the buffer and are still applied.
            try {
                plugin.modifyWaterfall(waterfallData, commandBuffer);
            } catch (Exception e) {
                _registry.serverLog.logException(e, plugin.getClass().getSimpleName());
            }
        }

        // When no plugin added a command, the same input object is returned and no copy is made.
        if (commandBuffer.isEmpty()) { return waterfallData; }

        return executeCommandBuffer(waterfallData, commandBuffer);
    }
}
