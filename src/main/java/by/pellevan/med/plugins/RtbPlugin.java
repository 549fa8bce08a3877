package by.pellevan.med.plugins;

import by.pellevan.med.async.Future;

/**
 * Supplies one network's RTB token for the RTB hello.
 */
public interface RtbPlugin {
    interface Factory {
        RtbPlugin create(PluginDeps deps);
    }

    /**
     * For a network with no RTB support: creates nothing, so RtbAdapter makes no adapter.
     */
    Factory NONE = new Factory() {
        @Override
        public RtbPlugin create(PluginDeps deps) {
            return null;
        }
    };

    RtbPluginConfig getConfig();

    Future<RtbToken> getToken();
}
