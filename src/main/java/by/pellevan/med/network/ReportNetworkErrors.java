/*
 * A Mapping that turns success into an empty result. On failure it logs the exception unless it is
 * a NetworkException that is not an UnexpectedNetworkException. It logs to the server log when one
 * was given, and to the console otherwise.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;

public class ReportNetworkErrors extends Mapping<Object, Void> {
    @Nullable
    private final ServerLog _serverLog;

    public ReportNetworkErrors() {
        _serverLog = null;
    }

    public ReportNetworkErrors(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    @Override
    public Result<Void> map(Object ignored) throws Exception {
        return result();
    }

    @Override
    public Result<Void> recover(Exception e) {
        if (e instanceof UnexpectedNetworkException || !(e instanceof NetworkException)) {
            if (null == _serverLog) {
                ConsoleLog.log(LogLevel.Error, "", e);
            } else {
                _serverLog.logException(e, "ReportNetworkErrors");
            }
        }
        return result();
    }

    /**
     * Returns this same instance under any input type. The unchecked cast holds because map
     * ignores its argument.
     */
    @SuppressWarnings("unchecked")
    public <E> Mapping<E, Void> errors() {
        return (Mapping<E, Void>) this;
    }
}
