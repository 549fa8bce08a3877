package by.pellevan.med.log;

import by.pellevan.med.common.Registry;

import java.util.ArrayList;

/**
 * Queues reports and sends them in one batch through the server facade when the activity pauses.
 * Nothing is sent before init.
 */
public final class JsonReporter {
    private final Registry _registry;
    private final ArrayList<JsonReport> _queue = new ArrayList<>();
    private boolean _initialized = false;

    public JsonReporter(Registry registry) {
        _registry = registry;
    }

    public void add(JsonReport report) {
        _queue.add(report);
    }

    public void init() {
        _initialized = true;
    }

    public void flush() {
        if (!_initialized || _queue.isEmpty()) {
            return;
        }
        ArrayList<JsonReport> reports = new ArrayList<>(_queue);
        _queue.clear();
        _registry.server.sendReports(reports);
    }
}
