/*
 * Holds one ad placement entry of a waterfall, built from a JSON object with a "sayMed" part, a
 * "moPub" part and an optional "rtbOrder" whose adm string marks the item as RTB. fromJsonUnsafe
 * reads the fields and picks the plain or RTB constructor, while nil builds a per-format
 * placeholder that isNil recognises by its id. Both field constructors write the waterfall id into
 * the sayMed object as "waterfallSid". toMoPubJson later nests that same object under "sayMed" in
 * a copy of the moPub object, so custom data added with appendCustomData travels with it.
 */
package by.pellevan.med;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.log.ConsoleLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class LineItem {
    private static final String customDataKey = "customData";
    private static final String nilValue = "<nil>";
    private static final String nilPrecision = "publisher_defined";
    public static final String exactPrecision = "exact";

    private final String _id;
    private final String _waterfallId;
    private final AdType _adType;
    private final PluginNetwork _network;
    private final String _placementId;

    /**
     * Kept by reference, not copied: the constructors add "waterfallSid" to the very object the
     * caller passed, and getExtra and toMoPubJson read it live.
     */
    private final JsonObject _sayKitJson;
    private final JsonObject _mopubJson;
    // RTB
    @Nullable private final JsonObject _rtbOrder;
    @Nullable private final String _adm;
    private final int _cpm;
    private final String _cpmPrecision;

    public LineItem(String id, String waterfallId, AdType adType, PluginNetwork network, String placementId, int cpm, String cpmPrecision, JsonObject sayKitJson, JsonObject mopubJson) {
        this._id = id;
        this._adType = adType;
        this._network = network;
        this._placementId = placementId;
        this._waterfallId = waterfallId;
        this._sayKitJson = sayKitJson;
        this._mopubJson = mopubJson;
        this._cpm = cpm;
        this._cpmPrecision = cpmPrecision;
        // RTB members
        this._rtbOrder = null;
        this._adm = null;

        // Mutates the caller's sayMed object; for items from fromJsonUnsafe that is the object
        // nested inside the source data.
        this._sayKitJson.addProperty("waterfallSid", waterfallId);
    }

    public LineItem(String id, String waterfallId, AdType adType, PluginNetwork network, String placementId, int cpm, String cpmPrecision, @NonNull String adm, JsonObject sayKitJson, JsonObject mopubJson, @NonNull JsonObject rtbOrder) {
        this._id = id;
        this._adType = adType;
        this._network = network;
        this._placementId = placementId;
        this._waterfallId = waterfallId;
        this._adm = adm;

        this._sayKitJson = sayKitJson;
        this._mopubJson = mopubJson;
        // RTB members
        this._rtbOrder = rtbOrder;
        this._cpm = cpm;
        this._cpmPrecision = cpmPrecision;

        this._sayKitJson.addProperty("waterfallSid", waterfallId);
    }

    /**
     * Copies every field by reference, so both items share the same sayMed and moPub JsonObject
     * instances; waterfallSid is not written again.
     */
    public LineItem(LineItem lineItem) {
        this._id = lineItem._id;
        this._adType = lineItem._adType;
        this._network = lineItem._network;
        this._placementId = lineItem._placementId;
        this._waterfallId = lineItem._waterfallId;
        this._sayKitJson = lineItem._sayKitJson;
        this._mopubJson = lineItem._mopubJson;
        // RTB members
        this._adm = lineItem._adm;
        this._rtbOrder = lineItem._rtbOrder;
        this._cpm = lineItem._cpm;
        this._cpmPrecision = lineItem._cpmPrecision;
    }

    /**
     * Finds or creates the "customData" object inside in and stores jsonElement under key. A
     * customData value that is not a JSON object is replaced by a new empty one, and an existing
     * key is logged as a warning, then overwritten.
     */
    public static void appendCustomData(JsonObject in, String key, JsonElement jsonElement) {
        JsonObject customData = null;
        final JsonElement customDataElement = in.get(customDataKey);
        if(customDataElement instanceof JsonObject) {
            customData = (JsonObject) customDataElement;
        }
        if(customData == null) {
            customData = new JsonObject();
            in.add(customDataKey, customData);
        }
        if(customData.has(key)) {
            ConsoleLog.log(LogLevel.Warning, "Line item custom data already has key " + key);
        }
        customData.add(key, jsonElement);
    }

    /**
     * A missing field makes Gson return null and the next call throw, so callers must catch. An
     * adType code outside 1 to 3 throws NullPointerException explicitly, while an unknown
     * networkId still yields an unnamed PluginNetwork.
     */
    public static LineItem fromJsonUnsafe(JsonObject data, String parentWaterfallId) throws Exception {
        JsonObject sayKitJson = data.getAsJsonObject("sayMed");
        JsonObject mopubJson = data.getAsJsonObject("moPub");

        JsonElement rtbOrderElement = data.get("rtbOrder");
        String id = sayKitJson.get("sid").getAsString();
        AdType adType = AdType.valueOf(sayKitJson.get("adType").getAsInt());
        if(adType == null)
            throw new NullPointerException("adType == null");

        int networkId = sayKitJson.get("networkId").getAsInt();
        String placementId = sayKitJson.get("placementId").getAsString();
        int cpm = mopubJson.get("cpm").getAsInt();
        String precision = mopubJson.get("precision").getAsString();

        // An absent or non-object rtbOrder gives a plain item; an object rtbOrder needs a
        // non-empty adm, so {"adm": ""} throws with the whole data in the message.
        if (rtbOrderElement != null && rtbOrderElement.isJsonObject()) {
            JsonObject rtbOrderObject = rtbOrderElement.getAsJsonObject();
            String adm = rtbOrderObject.get("adm").getAsString();

            if (adm == null || adm.isEmpty()) {
                throw new Exception("Empty adm in " + data.toString());
            } else {
                return new LineItem(id, parentWaterfallId, adType, PluginNetwork.valueOf(networkId), placementId, cpm, precision, adm, sayKitJson, mopubJson, rtbOrderObject);
            }
        } else {
            return new LineItem(id, parentWaterfallId, adType, PluginNetwork.valueOf(networkId), placementId, cpm, precision, sayKitJson, mopubJson);
        }
    }

    /**
     * Tests the id only, so any item whose sid is "<nil>" counts as nil, not just those built by
     * nil().
     */
    public static boolean isNil(LineItem lineItem) {
        return lineItem.getId().equals(nilValue);
    }

    private static JsonObject nilSayMedJson(AdType adType) {
        JsonObject json = new JsonObject();
        json.addProperty("sid", nilValue);
        json.addProperty("adType", adType.getValue());
        json.addProperty("networkId", 0);
        json.addProperty("placementId", nilValue);
        return json;
    }

    private static JsonObject nilMoPubJson(AdType adType) {
        JsonObject json = new JsonObject();
        json.addProperty("say_waterfall_sid", nilValue);
        json.addProperty("adunit_format", adType.toMoPubString());
        json.addProperty("placement_id", nilValue);
        json.addProperty("network_name", nilValue);
        json.addProperty("cpm", 0);
        json.addProperty("precision", nilPrecision);
        json.addProperty("class", nilValue);
        return json;
    }

    public static LineItem nil(AdType adType) {
        // Code 0 has no named constant, so PluginNetwork.valueOf registers an unnamed network
        // whose toString is "0".
        return new LineItem(nilValue, nilValue, adType, PluginNetwork.valueOf(0), nilValue, 0, nilPrecision, nilSayMedJson(adType), nilMoPubJson(adType));
    }

    public AdType getAdType() {
        return _adType;
    }

    @Nullable
    public String getAdm() {
        return _adm;
    }

    public int getCpm() {
        return _cpm;
    }

    public String getCpmPrecision() {
        return _cpmPrecision;
    }

    @NonNull
    public JsonObject getExtra() {
        // Gson returns null when customData is absent; the fallback empty object is fresh and
        // unattached, so writing to it stores nothing on the item.
        JsonObject extra = _sayKitJson.getAsJsonObject(customDataKey);
        return null != extra ? extra : new JsonObject();
    }

    public String getId() { return _id; }

    public PluginNetwork getNetwork() { return _network; }

    public String getPlacementId() {
        return _placementId;
    }

    public JsonObject getSayMedJson() {
        return _sayKitJson;
    }

    public String getWaterfallId() {
        return _waterfallId;
    }

    /**
     * Only the RTB constructor sets adm, and fromJsonUnsafe passes it a non-empty one.
     */
    public boolean isRtbLineItem() {
        return _adm != null;
    }

    /**
     * Returns a deep copy of the moPub object with the shared, uncopied sayMed object added under
     * "sayMed". If deepCopy throws IllegalAccessError, the stored moPub object itself is modified
     * and returned.
     */
    public JsonObject toMoPubJson() {
        JsonObject json = _mopubJson;
        try {
            json = json.deepCopy();
        } catch (IllegalAccessError e){}
        json.add("sayMed", _sayKitJson);
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("LineItem%s %s (%s %s) %s of waterfall %s", isRtbLineItem() ? " rtb" : "", _adType.toString(), _network.toString(), _placementId, _id, _waterfallId);
    }
}
