/*
 * Collects RTB tokens from every registered adapter, merges their JSON fields into one object and
 * sends it to the server in a hello request. It sends again when tokens change, on an hourly
 * timer, or after a failed request. The constructor starts the token queries; start() then drops
 * adapters without an init config and schedules the first send and a timeout. Operations passed to
 * runAfterRtbHello are held until the first hello ends, by success, failure or timeout, and then
 * run once in order. The flags _tokensUpdated and _requestInProgress keep at most one request in
 * flight and skip sends when nothing changed.
 */
package by.pellevan.med.rtb;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RunnableRealTimer;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RtbSession {
    /**
     * Period of the refresh timer: 60*60*1000 = 3,600,000, one hour in milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * Delays in milliseconds for handler.postDelayed: first send attempt 1 s after start,
     * first-hello timeout at 2 s, retry 4 s after a failed request.
     */
    private static final long FIRST_HELLO_DELAY  =  1 * 1000;
    private static final long FIRST_HELLO_TIMEOUT = 2 * 1000;
    private static final long RTB_HELLO_RETRY_DELAY = 4 * 1000;

    private final Registry _registry;
    /**
     * Adapters whose token query has not answered yet and that start() has not dropped; while any
     * remain, a new token does not trigger a send unless the first hello has already ended.
     */
    private final ArrayList<RtbAdapter> _waitingForAdapters;
    /**
     * Accepted tokens; no two share a JSON key, because addToken rejects colliding ones.
     */
    private final ArrayList<RtbToken> _tokens = new ArrayList<RtbToken>();
    private final RunnableRealTimer _refreshTimer;

    /**
     * Either flag being set releases the delayed operations and lets later tokens be sent at once.
     */
    private boolean _firstHelloFinished = false;
    private boolean _firstHelloTimedOut = false;

    RtbSession(Registry registry) {
        _registry = registry;
        _waitingForAdapters = new ArrayList<RtbAdapter>(RtbAdapter.getList(_registry));
        _refreshTimer = new RunnableRealTimer(_registry, HOUR, new Runnable() {
            @Override
            public void run() {
                // Force hello request on hour timer
                _tokensUpdated = true;
                rtbHello();
                // Restarting after each run makes the refresh repeat every hour.
                _refreshTimer.start();
            }
        });
        // Queries begin at construction, so tokens can arrive before start() is called.
        queryAdapters();
    }

    private void addToken(final RtbAdapter adapter, final RtbToken rtbToken) {
        // The adapter is removed before the collision check, so a rejected token still counts as
        // an answer.
        _waitingForAdapters.remove(adapter);
        if (!checkCollisions(rtbToken)) {
            String msg = String.format(
                    "Rtb token of network %s overrides tokens of other networks",
                    adapter.getNetwork().toString());
            _registry.serverLog.logError(-402, msg);
            return;
        }
        _tokens.add(rtbToken);

        _tokensUpdated = true;
        if (_firstHelloFinished || _firstHelloTimedOut || _waitingForAdapters.isEmpty()) {
            // Hello already done or forced
            // Adapter updates its token, another did it before
            // Or it's last adapter
            rtbHello();
        }
    }

    /**
     * Returns false if any key of the new token already appears in a stored token; for example, a
     * stored {a} and a new {a, b} collide on a.
     */
    private boolean checkCollisions(RtbToken rtbToken) {
        Set<String> newKeys = rtbToken.getJsonToken().keySet();
        for (RtbToken t : _tokens) {
            for (String k: t.getJsonToken().keySet()) {
                if (newKeys.contains(k)) {
                    return false; // collision detected
                }
            }
        }
        return true;
    }

    @NonNull
    private JsonObject mergeTokens() {
        // Because colliding tokens are rejected, each key comes from exactly one token and add
        // never overwrites a value.
        JsonObject result = new JsonObject();

        for (RtbToken t : _tokens) {
            for (Map.Entry<String, JsonElement> e: t.getJsonToken().entrySet()) {
                result.add(e.getKey(), e.getValue());
            }
        }

        return result;
    }

    private void onFirstHelloFinished(boolean timeout) {
        _registry.handler.removeCallbacks(_rtbHelloTimeoutOp);
        if (timeout) {
            _firstHelloTimedOut = true;
        } else {
            _firstHelloFinished = true;
        }

        // Taking the list and nulling the field makes later calls, from retries or a success after
        // the timeout, skip the loop, so each delayed operation runs once.
        ArrayList<Runnable> delayed = _delayed;
        _delayed = null;

        if (delayed == null) return; // Done, doesn't need to iterate delayed

        for (Runnable op : delayed) {
            try {
                op.run();
            } catch (Exception e) {
                _registry.serverLog.logException(e, op.getClass().getCanonicalName());
            }
        }
    }

    private void queryAdapters() {
        if (_waitingForAdapters.isEmpty()) {
            // Nothing to wait
            onFirstHelloFinished(false);
            return;
        }
        for (final RtbAdapter adapter : _waitingForAdapters) {
            // Each adapter answers asynchronously; a failure drops it from the waiting list, a
            // success stores its token.
            adapter.getToken().then(new Mapping<RtbToken, Void>() {
                @Override
                public Result<Void> recover(Exception e) {
                    removeWaitingAdapter(adapter);
                    _registry.serverLog.logError(
                            adapter.getNetwork(),
                            -401,
                            "Can't get rtb token for " + adapter.getNetwork().toString(),
                            e,
                            RtbSession.class.getSimpleName()+".start.recover");
                    return result();
                }

                @Override
                public Result<Void> map(RtbToken value) {
                    addToken(adapter, value);
                    return result();
                }
            });
        }
    }

    private void removeWaitingAdapter(RtbAdapter adapter) {
        _waitingForAdapters.remove(adapter);
        // With no adapter left and no token, there is nothing to send, so the first hello ends
        // here; otherwise the tokens collected so far are sent.
        if (_waitingForAdapters.isEmpty() && _tokens.isEmpty()) {
            onFirstHelloFinished(false);
        } else if (_waitingForAdapters.isEmpty()) {
            rtbHello();
        }
    }

    private boolean _tokensUpdated = false;
    private boolean _requestInProgress = false;

    private void rtbHello() {
        if (!_tokensUpdated) return; // Nothing changed
        if (_requestInProgress) return; // Request already running
        if (_tokens.isEmpty()) return; // There are no tokens

        _requestInProgress = true;
        // Cleared before sending, so a token that arrives during the request sets it again and the
        // success handler sends once more.
        _tokensUpdated = false;
        // A pending first send or retry is cancelled because this request replaces it.
        _registry.handler.removeCallbacks(_rtbHelloOp);

        _registry.connectivity.runWhenConnected(_helloRoutine);
    }

    private final Runnable _rtbHelloOp = new Runnable() {
        @Override
        public void run() {
            rtbHello();
        }
    };

    private final Runnable _helloRoutine = new Runnable() {
        @Override
        public void run() {
            // Tokens are merged when the connection is ready, not when rtbHello was called.
            JsonObject rtbSignals = mergeTokens();
            _registry.server.helloRtb(rtbSignals).then(new Mapping<Boolean, Void>() {
                @Override
                public Result<Void> recover(Exception e) {
                    _requestInProgress = false;
                    // A failure also ends the first hello, so delayed operations never wait for
                    // retries.
                    onFirstHelloFinished(false);

                    // Marking the tokens as updated lets the retry pass the first guard in
                    // rtbHello.
                    _tokensUpdated = true;
                    rtbHelloRetry();
                    return result();
                }

                @Override
                public Result<Void> map(Boolean value) {
                    // Anything other than TRUE, including null, is handled as a failure.
                    if (value != Boolean.TRUE) {
                        return recover(null);
                    }

                    _requestInProgress = false;
                    onFirstHelloFinished(false);

                    // Sends again only if tokens changed while the request ran.
                    rtbHello();
                    return result();
                }
            });
        }
    };

    private void rtbHelloRetry() {
        _registry.handler.postDelayed(_rtbHelloOp, RTB_HELLO_RETRY_DELAY);
    }

    private final Runnable _rtbHelloTimeoutOp = new Runnable() {
        @Override
        public void run() {
            onFirstHelloFinished(true);
        }
    };

    private ArrayList<Runnable> _delayed = new ArrayList<Runnable>();

    /**
     * Runs the operation now if the first hello has ended, otherwise queues it on _delayed, which
     * is still non-null in that case.
     */
    void runAfterRtbHello(Runnable op) {
        if (_firstHelloFinished || _firstHelloTimedOut) {
            op.run();
        } else {
            _delayed.add(op);
        }
    }

    private boolean _started = false;
    public void start() {
        // Repeated calls do nothing.
        if (_started) return;
        _started = true;

        ConsoleLog.log(LogLevel.Info, "Start rtb session");

        _refreshTimer.start();

        // Remove all adapters without init config at begin
        // Otherwise wait for timeout
        ArrayList<RtbAdapter> waitingAdapters = new ArrayList<RtbAdapter>(_waitingForAdapters);
        for (RtbAdapter adapter: waitingAdapters) {
            if (!_registry.config.hasInitConfig(adapter.getNetwork())) {
                removeWaitingAdapter(adapter);
            }
        }

        if (_firstHelloFinished || _requestInProgress) {
            // Hello already done
            return;
        }

        // At 1 s the tokens received so far are sent, if any; at 2 s the delayed operations are
        // released even if no hello has finished.
        _registry.handler.postDelayed(_rtbHelloOp, FIRST_HELLO_DELAY);
        _registry.handler.postDelayed(_rtbHelloTimeoutOp, FIRST_HELLO_TIMEOUT);
    }
}
