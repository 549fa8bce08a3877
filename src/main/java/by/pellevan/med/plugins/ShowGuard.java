/*
 * Watches one fullscreen ad show for a line item and ends it when the network's callbacks stall.
 * Construction starts a show timeout and a repeating not-responding report on the registry
 * handler. The owner then calls onAdShowRequested, onAdShowStarted, onAdRewarded and onAdDismissed
 * as the plugin reports them, and activity pause and resume arrive through the lifecycle listener.
 * These inputs move one state field forward through State; a timer that fires in the wrong state
 * returns without acting. Both timeout endings and onAdDismissed go through dismiss.
 */
package by.pellevan.med.plugins;

import android.app.Activity;
import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;

import java.util.HashSet;
import java.util.Locale;

final class ShowGuard implements PluginActLifecycle.Listener {

    /**
     * Receives the two endings of a stalled show: onForceDismiss when the ad had started or
     * rewarded, and onShowError with a code and log text when it had neither.
     */
    public interface Listener {
        void onForceDismiss();
        void onShowError(int errorCode, String reason);
    }

    /**
     * The show timeout counts from construction; the close timeout counts from entering
     * WaitingForDismiss.
     */
    private final static long MAX_SHOW_DELAY_MS = 10_000L;
    private final static long MAX_CLOSE_DELAY_MS = 3_000L;
    /**
     * Once a ping sees 90 s since the pings started, its log code switches from 6 to 7.
     */
    private final static long FREEZE_TIMEOUT_MS = 90_000L;
    /**
     * The n-th ping waits n times this base, so reports land at 4, 12, 24, 40, 60, 84 and 112 s.
     * The 112 s report is the first one past the freeze timeout.
     */
    private final static long PING_NOT_RESPONSE_BASE_INTERVAL_MS = 4_000L;

    /**
     * Networks listed here log code 0 instead of -901 when a reward or dismissal arrives without a
     * show-started callback.
     */
    private final static HashSet<PluginNetwork> _noShowStartedNetworks = new HashSet<PluginNetwork>() {{
        add(PluginNetwork.UnityAds);
        add(PluginNetwork.Facebook);
    }};

    private static int getNoShowStartedErrorCode(LineItem lineItem) {
        return _noShowStartedNetworks.contains(lineItem.getNetwork())
                ? 0
                : -901;
    }

    /**
     * Declaration order matters: the code compares states with compareTo, so a later constant
     * counts as further along.
     */
    private enum State {
        WaitingForShow,
        WaitingForPause,
        WaitingForResume,
        WaitingForDismiss,
        Dismissed
    }

    private final LineItem _lineItem;
    private final Registry _registry;
    private final Listener _listener;

    private State _state = State.WaitingForShow;

    /**
     * These flags record which callbacks have arrived, separately from _state, so that repeated or
     * out-of-order calls can be logged and rejected.
     */
    private boolean _wasShowRequested = false;
    private boolean _wasAdStarted = false;
    private boolean _wasRewarded = false;

    ShowGuard(LineItem lineItem, Registry registry, Listener listener) {
        _lineItem = lineItem;
        _registry = registry;
        _listener = listener;

        // Because both timers start here, their clocks run from the guard's creation, not from
        // onAdShowRequested.
        _registry.handler.postDelayed(_showError, MAX_SHOW_DELAY_MS);
        pingPluginDoesNotResponse();
    }

    /**
     * Leaves the not-responding ping running; only stopPingPluginDoesNotResponse removes it.
     */
    private void cancelAllTimers() {
        _registry.handler.removeCallbacks(_showError);
        _registry.handler.removeCallbacks(_closeWithError);
    }

    private String getLogMessage(String message) {
        return String.format(Locale.ENGLISH,
                "Plugin %s %s (%s)",
                _lineItem.getNetwork().toString(),
                message,
                _lineItem.toString());
    }

    private void log(int errorCode, String message) {
        _registry.serverLog.logError(_lineItem, errorCode, getLogMessage(message));
    }

    /**
     * Final step: the Dismissed state makes later timers and lifecycle events return early, and
     * all three runnables and the lifecycle listener are removed. It does not notify the listener;
     * callers that need to notify call it afterwards.
     */
    void dismiss() {
        _state = State.Dismissed;

        _registry.lifecycle.removeListener(this);
        cancelAllTimers();
        stopPingPluginDoesNotResponse();
    }

    private final Runnable _showError =
            new Runnable() {
                @Override
                public void run() {
                    // The guard has already moved past the show phase
                    if (_state.compareTo(State.WaitingForResume) >= 0) {
                        return;
                    }

                    // Reached only in WaitingForShow or WaitingForPause. In the foreground, an ad
                    // that has not begun showing after 10 s is a failure. In the background the
                    // guard instead waits for the next resume, which then starts the close
                    // timeout.
                    if (_registry.lifecycle.isInForeground()) {
                        // Dismissing before the listener is notified means that any guard call
                        // made from the listener already sees the Dismissed state.
                        dismiss();
                        String log = getLogMessage(
                                String.format(Locale.ENGLISH,
                                        "didn't start showing. Dismissing. Timeout %d millis",
                                        MAX_SHOW_DELAY_MS
                                )
                        );

                        _registry.serverLog.logError(_lineItem, 5, log);
                        _listener.onShowError(5, log);
                    } else {
                        log(
                                6,
                                String.format(Locale.ENGLISH,
                                        "didn't start showing. Waiting. Timeout %d millis",
                                        MAX_SHOW_DELAY_MS
                                )
                        );
                        startWaitingForResume();
                    }
                }
            };

    private final Runnable _closeWithError =
            new Runnable() {
                @Override
                public void run() {
                    // Acts only while waiting for dismissal; a real onAdDismissed before the
                    // timeout has already moved the state to Dismissed.
                    if (_state != State.WaitingForDismiss) {
                        return;
                    }

                    dismiss();

                    // An ad that started or rewarded is force-closed with code 6; one that did
                    // neither is reported as a show error with code 5.
                    boolean shouldClose = _wasAdStarted || _wasRewarded;

                    int errorCode = shouldClose
                            ? 6
                            : 5;

                    String log = getLogMessage(
                            String.format(Locale.ENGLISH,
                                    "didn't close. %s. Timeout %d millis.",
                                    shouldClose ? "Closing" : "With error",
                                    MAX_CLOSE_DELAY_MS
                            )
                    );
                    _registry.serverLog
                            .logError(_lineItem, errorCode, log);

                    if (shouldClose) {
                        _listener.onForceDismiss();
                    } else {
                        _listener.onShowError(errorCode, log);
                    }
                }
            };



    /**
     * _pingCount starts at 1, so the first report comes after one base interval. _isFrozen makes
     * the extra code-10 log appear only once.
     */
    private int _pingCount = 1;
    private boolean _isFrozen = false;

    // Repeatedly reports that the plugin gives no callbacks, with a growing interval
    private final Runnable _pingPluginDoesNotResponse =
            new Runnable() {
                @Override
                public void run() {
                    // Incrementing before rescheduling makes each wait one base interval longer
                    // than the previous one.
                    ++_pingCount;
                    long now = SystemClock.elapsedRealtime();
                    // Measured from _pingStartedAt, which is set when the pings start at
                    // construction, not from the last state change.
                    long stateTime = now - _pingStartedAt;

                    final int errorCode =
                            stateTime < FREEZE_TIMEOUT_MS
                                    ? 6
                                    : 7;

                    if (errorCode == 7 && !_isFrozen) {
                        _isFrozen = true;
                        log(10,
                                String.format(Locale.ENGLISH,
                                        "isn't responding for %d millis",
                                        stateTime
                                )
                        );
                    }

                    log(errorCode,
                            String.format(Locale.ENGLISH,
                                    "isn't responding for %d millis",
                                    stateTime
                            )
                    );

                    // Reschedules itself without limit; only dismiss or a plugin callback that
                    // calls stopPingPluginDoesNotResponse ends the chain.
                    _registry.handler.postDelayed(this, getPingInterval());
                }
            };

    private long _pingStartedAt;

    private long getPingInterval() {
        return _pingCount * PING_NOT_RESPONSE_BASE_INTERVAL_MS;
    }

    private void pingPluginDoesNotResponse() {
        _pingStartedAt = SystemClock.elapsedRealtime();
        _registry.handler.postDelayed(_pingPluginDoesNotResponse, getPingInterval());
    }

    /**
     * Logs but still goes on if the app is in the background. Cancelling first removes any pending
     * show or close timer, so a repeated call restarts the 3 s window instead of queueing a second
     * close.
     */
    private void startWaitingForDismiss() {
        if (!_registry.lifecycle.isInForeground()) {
            _registry.serverLog.logError(_lineItem, -900,
                            "Call to ShowGuard.startWaitingForDismiss while app is in background");
        }
        cancelAllTimers();
        _state = State.WaitingForDismiss;
        _registry.handler.postDelayed(_closeWithError, MAX_CLOSE_DELAY_MS);
    }

    /**
     * This state has no timer of its own: cancelAllTimers clears the timers, and only onResume
     * moves the guard on to WaitingForDismiss.
     */
    private void startWaitingForResume() {
        if (_registry.lifecycle.isInForeground()) {
            _registry.serverLog.logError(_lineItem, -900,
                            "Call to ShowGuard.startWaitingForResume while app is in foreground");
        }
        cancelAllTimers();
        _state = State.WaitingForResume;
        _registry.lifecycle.addListener(this);
    }

    private void stopPingPluginDoesNotResponse() {
        _registry.handler.removeCallbacks(_pingPluginDoesNotResponse);
    }

    /**
     * Apart from rejecting a repeat, these checks only log. No state or timer changes here, so a
     * late request does not restart anything.
     */
    public void onAdShowRequested() {
        if (_wasShowRequested) {
            log(-101,
                "ShowGuard.onAdShowRequested was called twice");
            return;
        }
        _wasShowRequested = true;

        if (_state != State.WaitingForShow) {
            log(-101,
                String.format("ShowGuard.onAdShowRequested was called in %s state", _state.toString()));
        }

        if (_wasAdStarted) {
            log(-101,
                "ShowGuard.onAdShowRequested was called after ShowGuard.onAdShowStarted");
        }

        if (_wasRewarded) {
            log(-101,
                "ShowGuard.onAdShowRequested was called after ShowGuard.onAdRewarded");
        }
    }

    void onAdShowStarted() {
        // Any plugin callback shows the plugin is responding, so the ping stops even when the call
        // is then rejected below.
        stopPingPluginDoesNotResponse();

        if (_wasAdStarted) {
            log(-101,
                "ShowGuard.onAdShowStarted was called twice");
            return;
        }

        if (_wasRewarded) {
            log(-101,
                    "ShowGuard.onAdShowStarted was called after ShowGuard.onAdRewarded");
            return;
        }

        if (_state == State.Dismissed) {
            log(-101,
                    "ShowGuard.onAdShowStarted was called after dismiss");
            return;
        }

        // Set before the WaitingForDismiss check, so a late start in that state still counts as
        // started and makes a later close timeout force-close instead of reporting an error.
        _wasAdStarted = true;

        if (!_wasShowRequested) {
            log(-101,
                    "ShowGuard.onAdShowStarted was called without calling to ShowGuard.onAdShowRequested");
        }

        if (_state.compareTo(State.WaitingForDismiss) >= 0) {
            log(-101,
                String.format("ShowGuard.onAdShowStarted was called in %s state", _state.toString()));
            return;
        }

        // In the foreground the guard now waits for onPause while the 10 s show timer stays armed.
        // In the background the timers are cleared and the guard waits for the next resume.
        _registry.lifecycle.addListener(this);

        if (_registry.lifecycle.isInForeground()) {
            _state = State.WaitingForPause;
        } else {
            cancelAllTimers();
            _state = State.WaitingForResume;
        }
    }

    void onAdRewarded() {
        stopPingPluginDoesNotResponse();

        if (_wasRewarded) {
            log(-101,
                    "ShowGuard.onAdRewarded was called twice");
            return;
        }

        if (_state == State.Dismissed) {
            log(-101,
                    "ShowGuard.onAdRewarded was called after dismiss");
            return;
        }

        _wasRewarded = true;

        if (!_wasShowRequested) {
            log(-101,
                    "ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowRequested");
        }

        if (!_wasAdStarted) {
            log(getNoShowStartedErrorCode(_lineItem),
                    String.format(
                        "ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowStarted. Now in %s",
                        _registry.lifecycle.isInForeground() ? "foreground" : "background"));
        }

        // Already counting down to close: the pending close timer keeps running and is not
        // restarted.
        if (_state == State.WaitingForDismiss) {
            return;
        }

        if (_state.compareTo(State.WaitingForDismiss) > 0) {
            log(-101,
                String.format("ShowGuard.onAdRewarded was called in %s state", _state.toString()));
            return;
        }

        // In the foreground a reward starts the 3 s close timeout; in the background the guard
        // first waits for the app to resume.
        if (_registry.lifecycle.isInForeground()) {
            startWaitingForDismiss();
        } else {
            startWaitingForResume();
        }
    }

    void onAdDismissed() {
        stopPingPluginDoesNotResponse();

        // Logs anomalies only the first time; dismiss runs in every case, including repeats.
        if (_state == State.Dismissed) {
            log(-101,
                    "ShowGuard.onAdDismissed was called after dismiss");
        } else {
            if (!_wasShowRequested) {
                log(-101,
                        "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowRequested");
            }

            if (!_wasAdStarted) {
                log(getNoShowStartedErrorCode(_lineItem),
                        "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowStarted");
            }
        }

        dismiss();
    }

    @Override
    public void onPause(Activity activity) {
        // Only a pause after a foreground show start moves the state; pauses in any other state
        // are ignored.
        if (_state != State.WaitingForPause) {
            return;
        }
        startWaitingForResume();
    }

    @Override
    public void onResume(Activity activity) {
        // A resume in this state starts the 3 s close timeout; if onAdDismissed does not arrive
        // within it, _closeWithError ends the show.
        if (_state != State.WaitingForResume) {
            return;
        }
        startWaitingForDismiss();
    }
}
