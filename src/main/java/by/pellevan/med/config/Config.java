/*
 * Persists the server's hello and waterfall answers per app id. The setters update in-memory maps
 * and write JSON strings to a SharedPreferences file named after the app id, and init reads that
 * file back into the same maps on the next start. init must run before any setter or Cache use,
 * because every prefs access goes through the _context and _sdkConfig that it sets. Waterfalls are
 * looked up by id through getWaterfall and hasAllWaterfalls, and Cache hands out further per-class
 * preference files under the same app id prefix.
 */
package by.pellevan.med.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.network.HelloResponseParser;
import by.pellevan.med.network.PlayerResponse;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.network.WaterfallResponseParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The config store. It keeps the hello data (player, downstream config, each network's init
 * config) and the waterfalls of one app key, in memory and in SharedPreferences, so the next init
 * on this device starts from them.
 */
public final class Config {
    private static final String keyPlayer = "player";
    private static final String keyDownStream = "downstream";
    private static final String keyNetworks = "networks";
    /**
     * Each waterfall is stored under this prefix plus its id, so init finds them again by scanning
     * every key for the prefix.
     */
    private static final String keyWaterfallPrefix = "waterfall.";

    private final Registry _registry;
    private Context _context;
    private SayMedConfig _sdkConfig;
    private SharedPreferences _prefs;
    /**
     * A non-null value is what hasInitialConfigs treats as "hello data present".
     */
    private JsonObject _playerJson;
    private final HashMap<PluginNetwork, JsonObject> _initConfigs = new HashMap<>();
    private final HashMap<String, WaterfallData> _waterfalls = new HashMap<>();
    /**
     * Cache calls prefs, which reads _context and _sdkConfig, so its entries work only after init.
     */
    private final Cache _cache = new Cache();

    public Config(Registry registry) {
        _registry = registry;
    }

    /**
     * Loads what an earlier run stored for this app key.
     */
    public void init(Context context, SayMedConfig sdkConfig) {
        // Both fields are set before prefs is called, because the preference file name is built
        // from the app id in _sdkConfig.
        _context = context;
        _sdkConfig = sdkConfig;
        _prefs = prefs("config");
        String player = _prefs.getString(keyPlayer, null);
        if (player != null) {
            _playerJson = JsonParser.parseString(player).getAsJsonObject();
        }
        String networks = _prefs.getString(keyNetworks, null);
        if (networks != null) {
            // Networks were written by setInitConfigs as one object keyed by each network's
            // integer value, and HelloResponseParser turns that back into the map.
            _initConfigs.putAll(HelloResponseParser.parseNetworks(JsonParser.parseString(networks).getAsJsonObject(), _registry.serverLog));
        }
        // getAll also returns the player, downstream and networks keys; only prefixed entries are
        // parsed, and the String cast matches the putString writes in setWaterfalls.
        for (Map.Entry<String, ?> entry : _prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(keyWaterfallPrefix)) {
                WaterfallData data = WaterfallResponseParser.parseWaterfall(
                        JsonParser.parseString((String) entry.getValue()).getAsJsonObject(), _registry.serverLog);
                // The map key is the id parsed from the stored JSON, not the key suffix.
                _waterfalls.put(data.getId(), data);
            }
        }
    }

    public SayMedConfig getSdkConfig() {
        return _sdkConfig;
    }

    public Cache getCache() {
        return _cache;
    }

    /**
     * True when hello data is held, from this run or cached by an earlier one.
     */
    public boolean hasInitialConfigs() {
        return _playerJson != null;
    }

    public boolean hasInitConfig(PluginNetwork network) {
        return _initConfigs.containsKey(network);
    }

    @Nullable
    public JsonObject getInitConfig(PluginNetwork network) {
        return _initConfigs.get(network);
    }

    /**
     * Only the JSON form is kept and persisted; apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public void setPlayerData(PlayerResponse player, JsonObject playerJson) {
        _playerJson = playerJson;
        _prefs.edit().putString(keyPlayer, playerJson.toString()).apply();
    }

    /**
     * Only the JSON form is written, under the downstream key.
     */
    public void setDownStreamConfig(JsonObject downStreamConfig, JsonObject downStreamConfigJson) {
        _prefs.edit().putString(keyDownStream, downStreamConfigJson.toString()).apply();
    }

    /**
     * The map is replaced whole: a network missing from the new answer is dropped from memory and
     * from prefs. A network whose value is 3 is stored under the key "3".
     */
    public void setInitConfigs(Map<PluginNetwork, JsonObject> networks) {
        _initConfigs.clear();
        _initConfigs.putAll(networks);
        JsonObject json = new JsonObject();
        for (Map.Entry<PluginNetwork, JsonObject> entry : networks.entrySet()) {
            json.add(Integer.toString(entry.getKey().getValue()), entry.getValue());
        }
        _prefs.edit().putString(keyNetworks, json.toString()).apply();
    }

    /**
     * One editor batches all waterfalls into a single apply. A waterfall whose JSON the response
     * lacks is kept in memory only, so it is gone after restart. Waterfalls not in this response
     * stay as they were.
     */
    public void setWaterfalls(WaterfallResponse response) {
        SharedPreferences.Editor editor = _prefs.edit();
        for (WaterfallData waterfall : response.getWaterfalls()) {
            _waterfalls.put(waterfall.getId(), waterfall);
            JsonElement json = response.getJson(waterfall.getId());
            if (json != null) {
                editor.putString(keyWaterfallPrefix + waterfall.getId(), json.toString());
            }
        }
        editor.apply();
    }

    /**
     * Null for a waterfall id the server never answered.
     */
    @Nullable
    public WaterfallData getWaterfall(String waterfallId) {
        return _waterfalls.get(waterfallId);
    }

    /**
     * An empty request list yields true.
     */
    public boolean hasAllWaterfalls(List<WaterfallRequest> requests) {
        for (WaterfallRequest request : requests) {
            if (!_waterfalls.containsKey(request.getWaterfallId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks set around a waterfall request. An answer replaces a waterfall whole, so nothing in
     * this store waits on them.
     */
    public void refreshing(String waterfallId) {
    }

    public void ready(String waterfallId) {
    }

    /**
     * For app id "abc" and name "config", the file is "saymed.abc.config".
     */
    private SharedPreferences prefs(String name) {
        return _context.getSharedPreferences("saymed." + _sdkConfig.getAppId() + "." + name, Context.MODE_PRIVATE);
    }

    /**
     * Per-class key-value storage of this app key, for parts that persist their own state.
     */
    public final class Cache {
        /**
         * Each call wraps a fresh Entry. The file is named by the simple class name, so two
         * classes with the same simple name share one file.
         */
        public Entry getForClass(Class<?> clazz) {
            return new Entry(prefs(clazz.getSimpleName()));
        }
    }

    /**
     * Wraps one preference file. getString gives null for an absent key; the caller must apply or
     * commit the editor returned by edit.
     */
    public static final class Entry {
        private final SharedPreferences _prefs;

        private Entry(SharedPreferences prefs) {
            _prefs = prefs;
        }

        @Nullable
        public String getString(String key) {
            return _prefs.getString(key, null);
        }

        public SharedPreferences.Editor edit() {
            return _prefs.edit();
        }
    }
}
