package by.pellevan.med.common;

/**
 * A delay that doubles on each advance, up to a cap, and goes back to its initial value on reset.
 */
public class ExpInterval {
    private final long _initial;
    private final long _max;
    private long _interval;

    public ExpInterval(long initialMs, long maxMs) {
        _initial = initialMs;
        _max = maxMs;
        _interval = initialMs;
    }

    public long getInterval() {
        return _interval;
    }

    public void advance() {
        _interval = Math.min(_interval * 2, _max);
    }

    public void reset() {
        _interval = _initial;
    }
}
