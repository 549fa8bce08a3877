/*
 * Builds one immutable JSON record for a custom event. The nested Builder takes the error code up
 * front and collects optional session, line-item, version, timestamp, message, method and
 * throwable values; repeated setters overwrite, except withMessage, which appends. build() copies
 * these values into final fields. toJson() writes each optional field only when it is set, and
 * always adds status 500, the custom event code and a message text that getMessage() assembles
 * from the method name, the messages and the exception cause chain.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class CustomReport implements JsonReport {
    private final String _sessionId;
    private final int _seq;
    private final String _lineItemId;
    private final String _waterfallId;
    private final PluginNetwork _network;
    private final int _cpm;
    private final String _cpmPrecision;

    private final int _sdkVersion;
    private final int _pluginVersion;
    private final String _networkSdkVersion;
    private final long _timestamp;

    /**
     * Every custom report carries this same "status" value, whatever its error code; the specific
     * code goes into "customEventCode".
     */
    private static final int CUSTOM_EVENT_STATUS = 500;
    private final int _errorCode;
    private final String _message;
    private final Throwable _t;
    private final String _method;

    /**
     * Returns the throwable's toString(), followed by the class, method, file and line of its top
     * stack frame in parentheses. When the trace is null or empty, only toString() is returned, so
     * a throwable with no frames still gives a readable line.
     */
    private static String formatException(Throwable t) {
        final StackTraceElement[] trace = t.getStackTrace();
        if (trace != null && trace.length != 0) {
            return String.format(Locale.ENGLISH, "%s (%s.%s in %s:%d)", t.toString(),
                    trace[0].getClassName(), trace[0].getMethodName(), trace[0].getFileName(), trace[0].getLineNumber());
        }

        return t.toString();
    }

    /**
     * Handles three cases. With no message and no throwable the text is empty. With only a message
     * it is that message. With a throwable it is the message, if any, plus a newline and then the
     * cause chain. The method prefix is added in all three cases, so method "load" with message
     * "x" gives "In method load: x", and method "load" alone gives "In method load: ".
     */
    private String getMessage() {
        String message = "";

        if (_message == null && _t == null)
            message = "";
        else if (_message != null && _t == null)
            message = _message;
        else {
            // A newline separates the collected messages from the first exception line only when
            // messages exist.
            StringBuilder sb = _message == null ? new StringBuilder() : new StringBuilder(_message).append('\n');
            Throwable t = _t;
            // walk the cause chain, stopping at a missing or self-referencing cause
            do {
                sb.append(formatException(t));
                // The check runs before "Caused by:" is appended, so the text never ends with a
                // dangling separator. For example, A caused by B gives "A (...)\nCaused by: B
                // (...)".
                if (t.getCause() == null || t.getCause() == t)
                    break;

                sb.append("\nCaused by: ");
                t = t.getCause();
            } while (true);
            message = sb.toString();
        }

        return ((_method != null) ? "In method " + _method + ": " : "") + message;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * The error code is fixed at construction. Every other setter is optional and returns this for
     * chaining. Setting a value again replaces it, except withMessage, which accumulates.
     */
    public static final class Builder {
        private final int _errorCode;

        private String _sessionId;
        private int _seq;

        private String _lineItemId;
        private String _waterfallId;
        private PluginNetwork _network;

        /**
         * A cpm of -1 means "not set", and toJson() leaves out any negative cpm. A null precision
         * is left out in the same way.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;

        private int _sdkVersion;
        private int _pluginVersion;
        private String _networkSdkVersion;
        private long _timestamp;

        private StringBuilder _message;
        private String _method;
        private Throwable _t;

        public Builder(int errorCode) {
            _errorCode = errorCode;
        }

        public Builder withSessionId(String sessionId, int seq) {
            _sessionId = sessionId;
            _seq = seq;
            return this;
        }

        /**
         * Dereferences item, so it must be non-null. It sets the line item id, waterfall id,
         * network, cpm and precision together. Calling withNetwork or withWaterfallId after this
         * overrides the copied value, and calling this after them overrides theirs.
         */
        public Builder withLineItem(LineItem item) {
            _lineItemId = item.getId();
            _waterfallId = item.getWaterfallId();
            _network = item.getNetwork();
            _cpm = item.getCpm();
            _cpmPrecision = item.getCpmPrecision();

            return this;
        }

        public Builder withNetwork(PluginNetwork network) {
            _network = network;
            return this;
        }

        public Builder withWaterfallId(String waterfallId) {
            _waterfallId = waterfallId;
            return this;
        }

        public Builder withSdkVersion(int sdkVersion) {
            _sdkVersion = sdkVersion;
            return this;
        }

        public Builder withPluginVersion(int version, String networkVersion) {
            _pluginVersion = version;
            _networkSdkVersion = networkVersion;
            return this;
        }

        /**
         * Calls build up one text with newlines between them: "a" then "b" gives "a\nb". A null
         * argument is appended by StringBuilder as the text "null".
         */
        public Builder withMessage(String message) {
            if (_message == null) {
                _message = new StringBuilder();
                _message.append(message);
            } else {
                _message.append('\n').append(message);
            }
            return this;
        }

        public Builder withTimestampSeconds(long secs) {
            _timestamp = secs;
            return this;
        }

        public Builder withTimestampNow() {
            // Stores whole seconds since the epoch; the integer division drops the milliseconds.
            _timestamp = System.currentTimeMillis() / 1000L;
            return this;
        }

        public Builder withException(Throwable t) {
            _t = t;
            return this;
        }

        public Builder withMethod(String method) {
            _method = method;
            return this;
        }

        public CustomReport build() {
            return new CustomReport(this);
        }
    }

    /**
     * seq, sdkVersion and pluginVersion are always written and default to 0 if never set. A
     * timestamp of 0 (never set) is left out, as are null strings and a negative cpm.
     */
    @Override
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();

        if (_sessionId != null)
            json.addProperty("sessionId", _sessionId);

        json.addProperty("seq", _seq);

        if (_lineItemId != null)
            json.addProperty("lineitemSid", _lineItemId);

        if (_waterfallId != null)
            json.addProperty("waterfallSid", _waterfallId);

        if (_network != null)
            json.addProperty("networkId", _network.getValue());

        if (_cpm >= 0)
            json.addProperty("cpm", _cpm);

        if (_cpmPrecision != null)
            json.addProperty("precision", _cpmPrecision);

        json.addProperty("sdkVersion", _sdkVersion);
        json.addProperty("pluginVersion", _pluginVersion);

        if (_networkSdkVersion != null)
            json.addProperty("networkVersion", _networkSdkVersion);

        if (_timestamp > 0)
            json.addProperty("ts", _timestamp);

        json.addProperty("status", CUSTOM_EVENT_STATUS);
        json.addProperty("customEventCode", _errorCode);
        json.addProperty("customEventMessage", getMessage());

        return json;
    }

    /**
     * The message builder is flattened to a String here, so later withMessage calls on the same
     * builder do not change a report that has already been built.
     */
    private CustomReport(Builder builder) {
        _sessionId = builder._sessionId;
        _seq = builder._seq;

        _sdkVersion = builder._sdkVersion;
        _pluginVersion = builder._pluginVersion;
        _networkSdkVersion = builder._networkSdkVersion;
        _timestamp = builder._timestamp;

        _errorCode = builder._errorCode;
        _message = builder._message != null ? builder._message.toString() : null;
        _lineItemId = builder._lineItemId;
        _waterfallId = builder._waterfallId;
        _network = builder._network;

        _t = builder._t;
        _method = builder._method;

        _cpm = builder._cpm;
        _cpmPrecision = builder._cpmPrecision;
    }
}
