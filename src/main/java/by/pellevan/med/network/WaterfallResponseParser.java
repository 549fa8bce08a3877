/*
 * Turns the batch_get reply into a WaterfallResponse. map walks the waterfalls array, skips
 * entries marked with error, and passes the rest to parseWaterfall, collecting each parsed
 * waterfall, its raw JSON and its optional auction sid into a list and two maps keyed by waterfall
 * id. Failures are caught per entry and per line item, so one bad entry does not fail the others.
 * Only a missing or malformed top-level array fails the whole reply.
 */
package by.pellevan.med.network;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads app/waterfall/batch_get: {"waterfalls": [{"id", "adType", "walkStrategy", "rtbAuctionSid"?,
 * "lineItems": [...]}]}. An entry the server marks with "error" (an unknown id) or that can't be
 * read is logged and left out; a bad line item is logged and skipped. A reply without the
 * waterfalls array fails.
 */
public final class WaterfallResponseParser extends Mapping<JsonObject, WaterfallResponse> {
    private final ServerLog _serverLog;

    public WaterfallResponseParser(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    @Override
    public Result<WaterfallResponse> map(JsonObject json) throws Exception {
        // getAsJsonArray returns null when the key is missing and throws when the value is not an
        // array; either way map fails.
        JsonArray array = json.getAsJsonArray("waterfalls");
        if (array == null) {
            throw new IllegalArgumentException("Waterfall response has no waterfalls: " + json);
        }
        ArrayList<WaterfallData> waterfalls = new ArrayList<>();
        HashMap<String, JsonObject> jsons = new HashMap<>();
        HashMap<String, String> sids = new HashMap<>();
        for (JsonElement element : array) {
            try {
                JsonObject waterfall = element.getAsJsonObject();
                // Error entries reach none of the three collections, so getJson and
                // getRtbAuctionSid return null for their ids.
                if (waterfall.has("error")) {
                    _serverLog.logError(-5, "Waterfall " + waterfall.get("id") + ": " + waterfall.get("error").getAsString());
                    continue;
                }
                WaterfallData data = parseWaterfall(waterfall, _serverLog);
                waterfalls.add(data);
                // If two entries share an id, both stay in the list, but the later one overwrites
                // the earlier one's JSON and sid.
                jsons.put(data.getId(), waterfall);
                if (waterfall.has("rtbAuctionSid")) {
                    sids.put(data.getId(), waterfall.get("rtbAuctionSid").getAsString());
                }
            } catch (RuntimeException e) {
                // The add calls come after parseWaterfall returns, so a failure inside it adds
                // nothing for that entry; a non-string rtbAuctionSid, however, throws after the
                // waterfall and its JSON were already added, leaving that waterfall without a sid.
                _serverLog.logException(e, "WaterfallResponseParser.map");
            }
        }
        return result(new WaterfallResponse(waterfalls, jsons, sids));
    }

    public static WaterfallData parseWaterfall(JsonObject waterfall, ServerLog serverLog) {
        String id = waterfall.get("id").getAsString();
        AdType adType = AdType.valueOf(waterfall.get("adType").getAsInt());
        // A null from AdType.valueOf is turned into an exception, which drops just this entry in
        // map.
        if (adType == null) {
            throw new IllegalArgumentException("Unknown adType in waterfall " + id);
        }
        WaterfallData.WalkStrategy walkStrategy = WaterfallData.WalkStrategy.Sequential;
        if (waterfall.has("walkStrategy")) {
            // Enum.valueOf matches by exact name, so only "Sequential" is accepted; any other
            // string throws and drops the whole waterfall. A missing key keeps the Sequential
            // default.
            walkStrategy = WaterfallData.WalkStrategy.valueOf(waterfall.get("walkStrategy").getAsString());
        }
        ArrayList<LineItem> items = new ArrayList<>();
        // A missing lineItems array is null here and throws, so the waterfall is dropped in map
        // rather than kept with no items.
        for (JsonElement item : waterfall.getAsJsonArray("lineItems")) {
            try {
                items.add(LineItem.fromJsonUnsafe(item.getAsJsonObject(), id));
            } catch (Exception e) {
                serverLog.logError(-5, "Bad line item in waterfall " + id + ": " + e + " in " + item);
            }
        }
        return new WaterfallData(id, adType, items, walkStrategy);
    }
}
