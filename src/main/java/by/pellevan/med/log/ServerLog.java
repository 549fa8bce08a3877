/*
 * Builds a CustomReport for each error, exception or event, echoes its message to ConsoleLog, and
 * adds it to a locked queue. flush hands the whole queue to the server facade, but only after
 * init. Every overload funnels through builder, which stamps session, sequence, SDK version and
 * time, and adds network and version fields when a network is known. As a WaterfallBus listener it
 * only writes failed waterfalls to the console.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.ArrayList;

/**
 * Turns errors, exceptions and events into CustomReports. Each is echoed to the console and queued;
 * the queue goes to app/report/track when the activity pauses. Events carry code 0.
 */
public final class ServerLog extends WaterfallBus.Listener {
    private static final int EVENT_CODE = 0;
    /**
     * Exceptions carry this code, which sets them apart from events (0) and from caller-supplied
     * error codes.
     */
    private static final int EXCEPTION_CODE = -1000;

    private final Registry _registry;
    private final ArrayList<JsonReport> _queue = new ArrayList<>();
    private boolean _initialized = false;

    public ServerLog(Registry registry) {
        _registry = registry;
    }

    public void init() {
        _initialized = true;
    }

    /**
     * Reports queued before init are held, not dropped, and go out with the first flush after it.
     * The copy is taken under the lock and sent outside it, so callers of add are not blocked by
     * sending.
     */
    public void flush() {
        ArrayList<JsonReport> reports;
        synchronized (_queue) {
            if (!_initialized || _queue.isEmpty()) {
                return;
            }
            reports = new ArrayList<>(_queue);
            _queue.clear();
        }
        _registry.server.sendReports(reports);
    }

    public void logError(int code, String message) {
        add(LogLevel.Error, builder(code, null).withMessage(message));
    }

    public void logError(LineItem lineItem, int code, String message) {
        // The network comes from the line item, so lineItem must not be null.
        add(LogLevel.Error, builder(code, lineItem.getNetwork()).withLineItem(lineItem).withMessage(message));
    }

    public void logError(PluginNetwork network, int code, String message) {
        add(LogLevel.Error, builder(code, network).withMessage(message));
    }

    /**
     * Carries the message, the exception and the method name together.
     */
    public void logError(PluginNetwork network, int code, String message, Throwable t, String method) {
        add(LogLevel.Error, builder(code, network).withMessage(message).withException(t).withMethod(method));
    }

    public void logException(Throwable t, String method) {
        add(LogLevel.Error, builder(EXCEPTION_CODE, null).withException(t).withMethod(method));
    }

    public void logException(PluginNetwork network, Throwable t, String method) {
        add(LogLevel.Error, builder(EXCEPTION_CODE, network).withException(t).withMethod(method));
    }

    public void logException(LineItem lineItem, Throwable t, String method) {
        add(LogLevel.Error, builder(EXCEPTION_CODE, lineItem.getNetwork()).withLineItem(lineItem).withException(t).withMethod(method));
    }

    public void logEvent(String message) {
        add(LogLevel.Info, builder(EVENT_CODE, null).withMessage(message));
    }

    public void logEvent(LineItem lineItem, String message) {
        add(LogLevel.Info, builder(EVENT_CODE, lineItem.getNetwork()).withLineItem(lineItem).withMessage(message));
    }

    public void logEvent(PluginNetwork network, String message) {
        add(LogLevel.Info, builder(EVENT_CODE, network).withMessage(message));
    }

    /**
     * Console only: no report is queued here; WaterfallReporter files the server report for this
     * event.
     */
    @Override
    public void onWaterfallFailed(String waterfallId, int code, String message) {
        ConsoleLog.log(LogLevel.Warning, "Waterfall " + waterfallId + " failed: " + code + " " + message);
    }

    /**
     * Each report takes the next number from the Session counter at build time. With a null
     * network, the network and version fields are left out.
     */
    private CustomReport.Builder builder(int code, PluginNetwork network) {
        CustomReport.Builder builder = new CustomReport.Builder(code)
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withSdkVersion(SayMed.SDK_VERSION)
                .withTimestampNow();
        if (network != null) {
            builder.withNetwork(network)
                    .withPluginVersion(LineItemReporter.getPluginVersion(network), LineItemReporter.getNetworkSdkVersion(network));
        }
        return builder;
    }

    private void add(LogLevel level, CustomReport.Builder builder) {
        CustomReport report = builder.build();
        // The console line is read back from the built report's JSON, and it is written even
        // before init, while the report itself waits in the queue.
        ConsoleLog.log(level, report.toJson().get("customEventMessage").getAsString());
        synchronized (_queue) {
            _queue.add(report);
        }
    }
}
