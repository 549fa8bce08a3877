package by.pellevan.med.network;

import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The app/hello reply: the player's data, the downstream config and each network's init config.
 * The JSON parts are kept as received so the config store can persist them.
 */
public final class HelloResponse {
    private final PlayerResponse _playerResponse;
    private final JsonObject _playerJson;
    private final JsonObject _downStreamConfig;
    private final Map<PluginNetwork, JsonObject> _networks;

    public HelloResponse(PlayerResponse playerResponse, JsonObject playerJson, JsonObject downStreamConfig, Map<PluginNetwork, JsonObject> networks) {
        _playerResponse = playerResponse;
        _playerJson = playerJson;
        _downStreamConfig = downStreamConfig;
        _networks = networks;
    }

    public PlayerResponse getPlayerResponse() {
        return _playerResponse;
    }

    public JsonObject getPlayerJson() {
        return _playerJson;
    }

    public JsonObject getDownStreamConfig() {
        return _downStreamConfig;
    }

    public JsonObject getDownStreamConfigJson() {
        return _downStreamConfig;
    }

    public Map<PluginNetwork, JsonObject> getNetworks() {
        return _networks;
    }
}
