package by.pellevan.med.plugins;

import com.google.gson.JsonObject;

/**
 * One network's RTB token. Its top-level keys are merged with the other networks' tokens, so they
 * must be the network's own.
 */
public final class RtbToken {
    private final JsonObject _jsonToken;

    public RtbToken(JsonObject jsonToken) {
        _jsonToken = jsonToken;
    }

    public JsonObject getJsonToken() {
        return _jsonToken;
    }
}
