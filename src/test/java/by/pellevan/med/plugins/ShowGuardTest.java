/*
 * Builds ShowGuard with a nil line item and a listener that records calls, then moves the
 * Robolectric main-looper clock forward to see when each timeout fires. Construction alone starts
 * the show-error timer. After requested and started, the guard waits for a forced dismiss instead,
 * and this timer is held while the Registry's lifecycle is paused and counted from resume.
 */
package by.pellevan.med.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.Registry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * ShowGuard's timeouts, which the fullscreen adapter turns into show-failed or dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowGuardTest {
    private final List<String> _calls = new ArrayList<>();
    private final ShowGuard.Listener _listener = new ShowGuard.Listener() {
        @Override public void onForceDismiss() { _calls.add("forceDismiss"); }
        @Override public void onShowError(int errorCode, String reason) { _calls.add("showError " + errorCode); }
    };

    /**
     * A Registry on the application context with no activity, with null as its second argument;
     * each call builds a new one, so the second test keeps its own to drive the lifecycle.
     */
    private static Registry registry() {
        return new Registry(new ContextReference() {
            @Override public Activity getActivity() { return null; }
            @Override public Context getAppContext() { return RuntimeEnvironment.getApplication(); }
            @Override public WeakReference<Activity> getWeakActivity() { return null; }
        }, null);
    }

    /**
     * Moves the main-looper clock forward by ms and runs every message that falls due within that
     * span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void adThatNeverStartsFailsAfterTenSeconds() {
        // Nothing has fired at 9.9 s, and by 10.1 s exactly one showError with code 5 has been
        // reported.
        new ShowGuard(LineItem.nil(AdType.Interstitial), registry(), _listener);
        idle(9_900);
        assertTrue(_calls.isEmpty());
        idle(200);
        assertEquals(List.of("showError 5"), _calls);
    }

    @Test
    public void startedAdThatNeverClosesIsDismissedThreeSecondsAfterResume() {
        Registry registry = registry();
        ShowGuard guard = new ShowGuard(LineItem.nil(AdType.Rewarded), registry, _listener);
        guard.onAdShowRequested();
        guard.onAdShowStarted();
        registry.lifecycle.onPause();
        // While the app is paused the guard waits, however long.
        idle(30_000);
        assertTrue(_calls.isEmpty());
        // Counting restarts at resume: nothing at 2.9 s, then a single forceDismiss by 3.1 s, with
        // no showError before it.
        registry.lifecycle.onResume();
        idle(2_900);
        assertTrue(_calls.isEmpty());
        idle(200);
        assertEquals(List.of("forceDismiss"), _calls);
    }
}
