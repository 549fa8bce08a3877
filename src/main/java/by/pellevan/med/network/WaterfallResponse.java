package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * The waterfalls the server answered, each with its JSON as received (for the config store) and,
 * for a waterfall that ran an RTB auction, the auction's sid.
 */
public final class WaterfallResponse {
    private final List<WaterfallData> _waterfalls;
    private final Map<String, JsonObject> _json;
    private final Map<String, String> _rtbAuctionSids;

    public WaterfallResponse(List<WaterfallData> waterfalls, Map<String, JsonObject> json, Map<String, String> rtbAuctionSids) {
        _waterfalls = waterfalls;
        _json = json;
        _rtbAuctionSids = rtbAuctionSids;
    }

    public List<WaterfallData> getWaterfalls() {
        return _waterfalls;
    }

    public JsonObject getJson(String waterfallId) {
        return _json.get(waterfallId);
    }

    @Nullable
    public String getRtbAuctionSid(String waterfallId) {
        return _rtbAuctionSids.get(waterfallId);
    }
}
