package by.pellevan.med.log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One session id per process and a counter that numbers the reports sent in it.
 */
public final class Session {
    private static final String _sessionId = UUID.randomUUID().toString();
    private static final AtomicInteger _seq = new AtomicInteger();

    private Session() {
    }

    public static String getSessionId() {
        return _sessionId;
    }

    public static int getNextSeq() {
        return _seq.incrementAndGet();
    }
}
