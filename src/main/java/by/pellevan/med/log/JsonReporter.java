package by.pellevan.med.log;

import by.pellevan.med.common.Registry;

import java.util.ArrayList;

/**
 * Queues reports and sends them in one batch through the server facade: when the activity pauses,
 * or earlier once MAX_QUEUE reports wait. Nothing is sent before init.
 */
public final class JsonReporter {
    static final int MAX_QUEUE = 50;

    private final Registry _registry;
    private final ArrayList<JsonReport> _queue = new ArrayList<>();
    private boolean _initialized = false;

    public JsonReporter(Registry registry) {
        _registry = registry;
    }

    public void add(JsonReport report) {
        _queue.add(report);
        if (_queue.size() >= MAX_QUEUE) {
            flush();
        }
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
