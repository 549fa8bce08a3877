package by.pellevan.med.plugins;

/**
 * Events of an auction a network runs on the client (called on the SDK handler).
 */
public interface ClientRtbListener {
    void emitRtbAttempt(ClientRtbPlacement placement);

    void emitRtbReady(ClientRtbPlacement placement, int cpm);

    void emitRtbNoFill(ClientRtbPlacement placement);

    void emitRtbError(ClientRtbPlacement placement, int code, String message);

    void emitRtbExpired(ClientRtbPlacement placement);
}
