package by.pellevan.med.plugins.saypromo;

import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stores the SayPromo appId of the init config. The SDK needs no start of its own: the appId goes
 * with every request.
 */
final class SayPromoInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new SayPromoInit();
        }
    };

    private final InitPluginConfig _config = new InitPluginConfig.Builder(SayPromoPlugin.pluginConfig).build();

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    /**
     * A missing or empty appId fails with -100.
     */
    @Override
    public void init(JsonObject config, Listener listener) {
        JsonElement appIdElement = config.get("appId");
        String appId = appIdElement == null ? null : appIdElement.getAsString();
        if (appId == null || appId.isEmpty()) {
            listener.onError(-100, "SayPromo appId is empty", null);
            return;
        }
        SayPromoPlugin._appId = appId;
        listener.onInitialized();
    }

    private SayPromoInit() {
    }
}
