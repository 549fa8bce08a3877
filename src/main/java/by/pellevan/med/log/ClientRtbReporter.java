/*
 * Listens on the WaterfallBus for the five client RTB events and turns each into a JsonReport
 * queued on the JsonReporter, which sends it later. add captures the session, sequence number,
 * timestamp and versions when the event arrives. The JSON itself is built only when the reporter
 * calls toJson, so the placement's fields are read at send time.
 */
package by.pellevan.med.log;

import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.ClientRtbPlacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Reports the client-side bidders' events (attempt, bid, no bid, error, expiry). The status numbers
 * are those of the line-item attempt statuses.
 */
public final class ClientRtbReporter extends WaterfallBus.Listener {
    private final JsonReporter _reporter;

    public ClientRtbReporter(JsonReporter reporter, Registry registry) {
        _reporter = reporter;
    }

    @Override
    public void onRtbAttempt(ClientRtbPlacement placement) {
        // A cpm of -1 drops the cpm property, and a null message drops the error fields.
        add(placement, LineItemReport.Status.AttemptStarted, -1, 0, null);
    }

    @Override
    public void onRtbReady(ClientRtbPlacement placement, int cpm) {
        add(placement, LineItemReport.Status.AttemptFilled, cpm, 0, null);
    }

    @Override
    public void onRtbNoFill(ClientRtbPlacement placement) {
        add(placement, LineItemReport.Status.AttemptNotFilled, -1, 0, null);
    }

    @Override
    public void onRtbError(ClientRtbPlacement placement, int code, String message) {
        // Error is the only event that passes a message, so only its report carries
        // attemptErrorCode and attemptErrorMessage.
        add(placement, LineItemReport.Status.AttemptError, -1, code, message);
    }

    @Override
    public void onRtbExpired(ClientRtbPlacement placement) {
        add(placement, LineItemReport.Status.AttemptExpired, -1, 0, null);
    }

    /**
     * Values that change over time are read here, at event time, rather than in toJson, which runs
     * at flush. The sequence number comes from the Session counter shared with every other
     * reporter, so numbers from different reporters interleave.
     */
    private void add(final ClientRtbPlacement placement, final LineItemReport.Status status, final int cpm, final int code, final String message) {
        final String sessionId = Session.getSessionId();
        final int seq = Session.getNextSeq();
        // The value is in whole seconds: 5250 ms becomes 5.
        final long ts = System.currentTimeMillis() / 1000L;
        final int pluginVersion = LineItemReporter.getPluginVersion(placement.getNetwork());
        final String networkVersion = LineItemReporter.getNetworkSdkVersion(placement.getNetwork());
        _reporter.add(new JsonReport() {
            @Override
            public JsonObject toJson() {
                JsonObject json = new JsonObject();
                json.addProperty("sessionId", sessionId);
                json.addProperty("seq", seq);
                json.addProperty("clientRtb", true);
                // The placement is read when toJson runs, so these fields reflect its state at
                // flush time, not at the event.
                json.addProperty("networkId", placement.getNetwork().getValue());
                json.addProperty("adType", placement.getAdType().getValue());
                json.addProperty("placementId", placement.getPlacementId());
                JsonArray lineItems = new JsonArray();
                for (String id : placement.getLineItems()) {
                    lineItems.add(id);
                }
                json.add("lineitemSids", lineItems);
                json.addProperty("sdkVersion", SayMed.SDK_VERSION);
                json.addProperty("pluginVersion", pluginVersion);
                json.addProperty("networkVersion", networkVersion);
                json.addProperty("ts", ts);
                json.addProperty("status", status.getValue());
                // A cpm of 0 is still sent; only negative values are left out.
                if (cpm >= 0) {
                    json.addProperty("cpm", cpm);
                }
                // The code is written only alongside a non-null message, so an error with a null
                // message loses its code too.
                if (message != null) {
                    json.addProperty("attemptErrorCode", code);
                    json.addProperty("attemptErrorMessage", message);
                }
                return json;
            }
        });
    }
}
