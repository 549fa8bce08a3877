package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * Starts one network's SDK. InitAdapter runs init on a worker thread when the method is marked
 * with RunAsync.
 */
public interface InitPlugin {
    interface Listener {
        void onInitialized();

        void onError(int code, String message, @Nullable Exception e);
    }

    interface Factory {
        InitPlugin create(PluginDeps deps);
    }

    /**
     * For a network with no init: creates nothing, so InitAdapter makes no adapter.
     */
    Factory NONE = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return null;
        }
    };

    InitPluginConfig getConfig();

    void init(JsonObject config, Listener listener);
}
