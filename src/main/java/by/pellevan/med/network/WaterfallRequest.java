/*
 * An immutable entry of a waterfall batch request, built only through the three factories, each of
 * which fixes the reason string; toJson writes the object the server reads for that entry.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * One entry of app/waterfall/batch_get: the waterfall id, why it is asked for, and for a refresh
 * the line item just consumed.
 */
public final class WaterfallRequest {
    private final String _waterfallId;
    private final String _reason;
    @Nullable
    private final String _consumedLineItemId;

    /**
     * Keeping the constructor private limits reason to "initial", "refresh" and "failed".
     */
    private WaterfallRequest(String waterfallId, String reason, @Nullable String consumedLineItemId) {
        _waterfallId = waterfallId;
        _reason = reason;
        _consumedLineItemId = consumedLineItemId;
    }

    public static WaterfallRequest initial(String waterfallId) {
        return new WaterfallRequest(waterfallId, "initial", null);
    }

    /**
     * Only refresh carries a consumed id; a null passed here is left out by toJson, just as for
     * the other two kinds.
     */
    public static WaterfallRequest refresh(String waterfallId, String consumedLineItemId) {
        return new WaterfallRequest(waterfallId, "refresh", consumedLineItemId);
    }

    public static WaterfallRequest failed(String waterfallId) {
        return new WaterfallRequest(waterfallId, "failed", null);
    }

    public String getWaterfallId() {
        return _waterfallId;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", _waterfallId);
        json.addProperty("reason", _reason);
        // The key is written "consumedLineitemSid", with a lowercase i; for initial and failed it
        // is left out, giving for example {"id":"w1","reason":"initial"}.
        if (_consumedLineItemId != null) {
            json.addProperty("consumedLineitemSid", _consumedLineItemId);
        }
        return json;
    }
}
