/*
 * Listens on the WaterfallBus for failed waterfalls only and queues one JsonReport per failure on
 * the JsonReporter. The session, sequence number and time are captured when the event arrives; the
 * JSON is built when the reporter calls toJson.
 */
package by.pellevan.med.log;

import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

import com.google.gson.JsonObject;

/**
 * Reports waterfall-level events: a waterfall walk that ended with no ready item.
 */
public final class WaterfallReporter extends WaterfallBus.Listener {
    /**
     * Package-visible status that marks a report as a waterfall failure rather than a line-item
     * status.
     */
    static final int WATERFALL_FAILED_STATUS = 600;

    private final JsonReporter _reporter;

    public WaterfallReporter(JsonReporter reporter, Registry registry) {
        _reporter = reporter;
    }

    @Override
    public void onWaterfallFailed(final String waterfallId, final int code, final String message) {
        final String sessionId = Session.getSessionId();
        // The shared Session counter, so these numbers interleave with those of the other
        // reporters.
        final int seq = Session.getNextSeq();
        // The value is in whole seconds: 5250 ms becomes 5.
        final long ts = System.currentTimeMillis() / 1000L;
        _reporter.add(new JsonReport() {
            @Override
            public JsonObject toJson() {
                JsonObject json = new JsonObject();
                json.addProperty("sessionId", sessionId);
                json.addProperty("seq", seq);
                json.addProperty("waterfallSid", waterfallId);
                json.addProperty("sdkVersion", SayMed.SDK_VERSION);
                json.addProperty("ts", ts);
                json.addProperty("status", WATERFALL_FAILED_STATUS);
                json.addProperty("waterfallErrorCode", code);
                json.addProperty("waterfallErrorMessage", message);
                return json;
            }
        });
    }
}
