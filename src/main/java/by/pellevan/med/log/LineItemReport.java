/*
 * Builds one immutable JSON record for a single line-item lifecycle event: a status code with
 * optional latency, impression duration, idle time and an error. The nested Builder collects the
 * values. build(log) constructs the report and runs check(), which sends any inconsistency to the
 * given ServerLog as error -6 but still returns the report. toJson() omits each numeric field
 * while it holds its "unset" marker and writes the error only under the key that matches the
 * status.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class LineItemReport implements JsonReport {
    private final String _sessionId;
    private final int _seq;

    private final String _lineItemId;
    private final String _waterfallId;

    private final int _cpm;
    private final String _cpmPrecision;

    private final int _sdkVersion;
    private final int _pluginVersion;
    private final String _networkSdkVersion;
    private final long _timestamp;

    private final Status _status;
    private final int _attemptLatency;
    private final int _impressionDuration;
    private final int _idleTime;
    private final Error _error;

    /**
     * Applies three rules, and any broken rule is logged rather than thrown. First, an attempt
     * outcome (filled, not filled or error) needs a latency of 0 or more, so the builder default
     * of -1 is flagged. Second, cpm and precision must be set together; for example, cpm 5 with a
     * null precision is flagged. Third, idle time is checked as described below.
     */
    private void check(final ServerLog log) {
        if ((_status == Status.AttemptFilled || _status == Status.AttemptNotFilled || _status == Status.AttemptError)
                && _attemptLatency < 0) {
            log.logError(-6, String.format(Locale.ENGLISH, "Attempt latency for %s is %d", _lineItemId, _attemptLatency));
        }
        if ((_cpm >= 0) != (_cpmPrecision != null))
            log.logError(-6,
                    String.format(Locale.ENGLISH,"%s cpm: %d, cpmPrecision: %s", _lineItemId, _cpm, _cpmPrecision));

        // Flags an idle time of 0 or less for ImpStarted and AttemptExpired, and a negative idle
        // time for any status. For example, AttemptFilled with idle -3 is logged, while
        // AttemptFilled with the default 0 is not. Since withIdleTime maps 0 to 1, an idle time of
        // 0 here means withIdleTime was never called.
        if ((_status == Status.ImpStarted
                || _status == Status.AttemptExpired)
                || _idleTime < 0) {
            if (_idleTime <= 0) {
                log.logError(-6, String.format(Locale.ENGLISH, "Idle time for %s is %d", _lineItemId, _idleTime));
            }
        }
    }

    /**
     * Numeric codes grouped by hundreds: 1xx for fetch attempts, 2xx for impressions, 3xx for
     * rewarded outcomes and 400 for a click. getValue() is what toJson() writes as "status".
     */
    public enum Status {
        AttemptStarted(100),
        AttemptFilled(101),
        AttemptNotFilled(102),
        AttemptError(103),
        AttemptExpired(104),

        ImpStarted(200),
        ImpFinished(201),
        ImpError(202),

        RewardedSkipped(300),
        RewardedCompleted(301),

        Clicked(400);

        private final int _value;

        Status(int v) {
            _value = v;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Pairs a code with a reason. toJson() reads its private fields directly through the enclosing
     * class.
     */
    public static final class Error {
        private final int _errorCode;
        private final String _reason;

        public Error(int errorCode, String reason) {
            _errorCode = errorCode;
            _reason = reason;
        }
    }

    public static final class Builder {
        private String _sessionId;
        private int _seq;

        private String _lineItemId;
        private String _waterfallId;
        /**
         * -1 marks cpm as unset; toJson() writes cpm only when it is 0 or more.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;

        private int _sdkVersion = 0;
        private int _pluginVersion = 0;
        private String _networkSdkVersion;
        private long _timestamp;

        private Status _status;
        /**
         * -1 marks latency and impression duration as unset. An idle time of 0 is the unset
         * marker, because toJson() writes idle time only when it is positive.
         */
        private int _attemptLatency = -1;
        private int _impressionDuration = -1;
        private int _idleTime = 0;
        private Error _error;

        public Builder withSessionId(String sessionId, int seq) {
            _sessionId = sessionId;
            _seq = seq;
            return this;
        }

        public Builder withLineItem(LineItem item) {
            _lineItemId = item.getId();
            _waterfallId = item.getWaterfallId();
            _cpm = item.getCpm();
            _cpmPrecision = item.getCpmPrecision();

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

        public Builder withTimestampSeconds(long secs) {
            _timestamp = secs;
            return this;
        }

        public Builder withTimestampNow() {
            _timestamp = System.currentTimeMillis() / 1000L;
            return this;
        }

        public Builder withStatus(Status s) {
            _status = s;
            return this;
        }

        public Builder withAttemptLatencyMs(int ms) {
            _attemptLatency = ms;
            return this;
        }

        public Builder withImpressionDurationMs(int ms) {
            _impressionDuration = ms;
            return this;
        }

        /**
         * Negative values pass through unchanged, so a -1 from the reporter's idle-time
         * calculation reaches check() and gets logged.
         */
        public Builder withIdleTime(int ms) {
            // minimal idle time 1 ms, 0 is undefined
            _idleTime = (ms == 0) ? 1 : ms;
            return this;
        }

        public Builder withError(int code, String reason) {
            _error = new Error(code, reason);
            return this;
        }

        /**
         * The log is used only by check() when a rule fails. The report is returned either way.
         */
        public LineItemReport build(ServerLog log) {
            return new LineItemReport(this, log);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return toJson().toString();
    }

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

        if (_cpm >= 0)
            json.addProperty("cpm", _cpm);

        if (_cpmPrecision != null)
            json.addProperty("precision", _cpmPrecision);

        json.addProperty("sdkVersion", _sdkVersion);
        json.addProperty("pluginVersion", _pluginVersion);

        // Written even when null, unlike the optional fields above; Gson stores a null string as a
        // JSON null.
        json.addProperty("networkVersion", _networkSdkVersion);

        if (_timestamp > 0)
            json.addProperty("ts", _timestamp);

        if (_status != null)
            json.addProperty("status", _status.getValue());

        if (_attemptLatency >= 0)
            json.addProperty("attemptLatency", _attemptLatency);

        if (_impressionDuration >= 0)
            json.addProperty("impressionDuration", _impressionDuration);

        if (_idleTime > 0)
            json.addProperty("idleTime", _idleTime);

        // The error is written only when the status is AttemptError or ImpError, each under its
        // own key names. An error set together with any other status is left out of the JSON.
        if (_error != null && _status == Status.AttemptError) {
            json.addProperty("attemptErrorCode", _error._errorCode);
            json.addProperty("attemptErrorMessage", _error._reason);
        } else if (_error != null && _status == Status.ImpError) {
            json.addProperty("impressionErrorCode", _error._errorCode);
            json.addProperty("impressionErrorMessage", _error._reason);
        }

        return json;
    }

    private LineItemReport(final Builder builder, final ServerLog log) {
        _sessionId = builder._sessionId;
        _seq = builder._seq;

        _lineItemId = builder._lineItemId;
        _waterfallId = builder._waterfallId;

        _cpm = builder._cpm;
        _cpmPrecision = builder._cpmPrecision;

        _sdkVersion = builder._sdkVersion;
        _pluginVersion = builder._pluginVersion;
        _networkSdkVersion = builder._networkSdkVersion;
        _timestamp = builder._timestamp;

        _status = builder._status;
        _attemptLatency = builder._attemptLatency;
        _impressionDuration = builder._impressionDuration;
        _idleTime = builder._idleTime;

        _error = builder._error;

        // Runs last because check() reads the fields assigned above.
        check(log);
    }
}
