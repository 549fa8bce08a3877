/*
 * Robolectric tests that start the SDK with a log plugin recording each event as "event id", or
 * "event -" with no line item. Each test then pumps until an expected event appears within 5 s.
 * The assertions compare per-item event sequences taken by eventsOf. For an unknown waterfall,
 * they check that only waterfall-level events occur and that the failure repeats.
 */
package by.pellevan.med;

import static by.pellevan.med.SdkTestSupport.pumpUntil;
import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order of the bus events the line-item adapters emit, seen by a log plugin, a banner hidden
 * before it is on screen, and the waterfall walk's failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest {
    /**
     * A synchronized list; iterating it below still holds its lock, as
     * Collections.synchronizedList requires.
     */
    private final List<String> _events = Collections.synchronizedList(new ArrayList<>());

    private void startWithLog(SayMedConfig config) throws Exception {
        startSdk(config);
        // The plugin is added after startSdk returns, so events emitted before this call are not
        // recorded.
        SayMed.addLogPlugin((event, lineItem) -> _events.add(event + " " + (lineItem == null ? "-" : lineItem.getId())));
    }

    /** The events of one line item, in order, up to and including the first itemConsumed. */
    private List<String> eventsOf(String sid) {
        List<String> result = new ArrayList<>();
        synchronized (_events) {
            for (String event : _events) {
                // Example: "itemReady li-admob-inter" with sid "li-admob-inter" keeps "itemReady",
                // since the id and its separating space are cut off.
                if (event.endsWith(" " + sid)) {
                    result.add(event.substring(0, event.length() - sid.length() - 1));
                    // Stopping at the first itemConsumed keeps a later show of the same item, as
                    // in the banner test's second show, out of the sequence.
                    if (event.startsWith("itemConsumed")) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Test
    public void adaptersEmitAttemptFirstRewardBeforeDismissAndConsumedLast() throws Exception {
        startWithLog(new SayMedConfig.Builder("demo-app").withInterstitialId("inter-main")
                .withRewardedId("rewarded-main").withBannerId("banner-main").build());
        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();
        // Shown as soon as it is ready.
        SayMed.fetchBanner();
        SayMed.showBanner(BannerPosition.Bottom);
        // Both full-screen ads must be ready before either show; showBanner was already called
        // before its banner was ready.
        assertTrue(pumpUntil(() -> SayMed.hasInterstitial() && SayMed.hasRewarded(), 5000));
        SayMed.showRewarded();
        // Each show is awaited until its itemConsumed before the next step, so the two full-screen
        // sequences are complete when compared.
        assertTrue(pumpUntil(() -> _events.contains("itemConsumed li-admob-rewarded"), 5000));
        SayMed.showInterstitial();
        assertTrue(pumpUntil(() -> _events.contains("itemConsumed li-admob-inter"), 5000));

        assertEquals(List.of("itemAttempt", "itemReady", "showRequested", "showStarted", "dismissed", "itemConsumed"),
                eventsOf("li-admob-inter"));
        assertEquals(List.of("itemAttempt", "itemReady", "showRequested", "showStarted", "rewarded", "dismissed", "itemConsumed"),
                eventsOf("li-admob-rewarded"));
        // The banner sequence has no dismissed event between showStarted and itemConsumed.
        assertEquals(List.of("itemAttempt", "itemReady", "showRequested", "showStarted", "itemConsumed"),
                eventsOf("li-admob-banner"));
    }

    /** The app hides the banner before it is laid out: its show ends, and the next one comes. */
    @Test
    public void aBannerHiddenBeforeItIsOnScreenEndsItsShowAndTheNextOneIsShown() throws Exception {
        startWithLog(new SayMedConfig.Builder("demo-app").withBannerId("banner-main").build());
        SayMed.fetchBanner();
        // Waiting for itemReady first means the hide below hits a loaded banner that has not yet
        // been laid out.
        assertTrue(pumpUntil(() -> _events.contains("itemReady li-admob-banner"), 5000));
        SayMed.showBanner(BannerPosition.Bottom);
        // The hide comes right after the show, with no pumping between them.
        SayMed.hideBanner();
        assertTrue(pumpUntil(() -> _events.contains("itemConsumed li-admob-banner"), 5000));
        // In this path, showFailed takes the place of showStarted.
        assertEquals(List.of("itemAttempt", "itemReady", "showRequested", "showFailed", "itemConsumed"),
                eventsOf("li-admob-banner"));

        SayMed.showBanner(BannerPosition.Bottom);
        // The first sequence had no showStarted, so any showStarted found here comes from this
        // second show.
        assertTrue(pumpUntil(() -> _events.contains("showStarted li-admob-banner"), 5000));
    }

    @Test
    public void unknownWaterfallFailsWithoutAttemptsAndIsRetried() throws Exception {
        // The rewarded id names no waterfall, so no line item should be attempted.
        startWithLog(new SayMedConfig.Builder("demo-app").withRewardedId("no-such-waterfall").build());
        SayMed.fetchRewarded();
        // At least two waterfallFailed events with no line item show that the fetch failed and was
        // retried within 5 s.
        assertTrue(pumpUntil(() -> Collections.frequency(_events, "waterfallFailed -") >= 2, 5000));
        synchronized (_events) {
            for (String event : _events) {
                // Any item-level event fails the test, with the event itself as the message.
                assertTrue(event, event.startsWith("waterfall"));
            }
        }
    }
}
