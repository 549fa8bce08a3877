/*
 * Turns the JSON reply of app/hello into a HelloResponse as one Mapping step of the async chain.
 * map requires the player object, treats a missing downstream or networks section as empty, and
 * hands the parts to the two static parsers, which callers can also use on their own. The raw
 * player object is stored beside its parsed form. Bad network entries are reported to the server
 * log instead of failing the reply.
 */
package by.pellevan.med.network;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads app/hello: {"player": {"gdprApplicable", "gdprConsent", "gdprConsentTs", "country"},
 * "networks": {"<network id>": {init config}}, "downstream": {...}}. A reply without a player
 * object fails; a network entry that is not an object or has a bad id is logged and skipped.
 */
public final class HelloResponseParser extends Mapping<JsonObject, HelloResponse> {
    private final ServerLog _serverLog;

    public HelloResponseParser(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    @Override
    public Result<HelloResponse> map(JsonObject json) throws Exception {
        JsonObject player = json.getAsJsonObject("player");
        if (player == null) {
            throw new IllegalArgumentException("Hello response has no player: " + json);
        }
        // An absent section becomes an empty object, so a reply holding only a player still
        // parses; a section that is present but not an object makes getAsJsonObject throw and
        // fails the reply.
        JsonObject downStream = json.has("downstream") ? json.getAsJsonObject("downstream") : new JsonObject();
        JsonObject networks = json.has("networks") ? json.getAsJsonObject("networks") : new JsonObject();
        return result(new HelloResponse(parsePlayer(player), player, downStream, parseNetworks(networks, _serverLog)));
    }

    public static PlayerResponse parsePlayer(JsonObject player) {
        // gdprApplicable is required: without it get returns null and the call throws, failing the
        // whole reply.
        PlayerResponse.Builder builder = new PlayerResponse.Builder(player.get("gdprApplicable").getAsBoolean());
        if (player.has("gdprConsent")) {
            // A consent without a timestamp is recorded with timestamp 0.
            builder.withGdprConsent(UserGdprConsent.valueOf(player.get("gdprConsent").getAsInt()),
                    player.has("gdprConsentTs") ? player.get("gdprConsentTs").getAsLong() : 0);
        }
        // A JSON null country is treated the same as a missing one.
        if (player.has("country") && !player.get("country").isJsonNull()) {
            builder.withCountry(player.get("country").getAsString());
        }
        return builder.build();
    }

    public static Map<PluginNetwork, JsonObject> parseNetworks(JsonObject networks, ServerLog serverLog) {
        HashMap<PluginNetwork, JsonObject> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : networks.entrySet()) {
            try {
                // A key that is not a decimal number, or a value that is not an object, throws
                // here; only that entry is dropped. For example, a key of "abc" is logged and the
                // other entries still load.
                result.put(PluginNetwork.valueOf(Integer.parseInt(entry.getKey())), entry.getValue().getAsJsonObject());
            } catch (RuntimeException e) {
                serverLog.logError(-5, "Bad network config " + entry.getKey() + ": " + e);
            }
        }
        return result;
    }
}
