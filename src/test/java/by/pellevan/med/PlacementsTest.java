/*
 * Runs interstitial, rewarded and banner placements end to end against the shared MedServer. Each
 * test calls start, which boots the SDK and registers one Recorder for all three listener kinds,
 * then issues SayMed calls and pumps the main looper until the recorded callbacks or the server's
 * reports show the expected state. Recorder turns each callback into a "callback id" string in
 * _events, and count matches those strings exactly. reportStatuses gathers the status codes the
 * server received for one line item. Assertions see progress only after pumpUntil or pump has let
 * the handler and the HTTP threads run.
 */
package by.pellevan.med;

import static by.pellevan.med.SdkTestSupport.pump;
import static by.pellevan.med.SdkTestSupport.pumpUntil;
import static by.pellevan.med.SdkTestSupport.server;
import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.stubs.medserver.MedServer;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Interstitial, rewarded and banner placements through SayMed, against the server stand-in, with
 * waterfalls of AdMob items.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacementsTest {
    /** App listener events as "callback sid". */
    private final List<String> _events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by start and read by reportStatuses and the banner test, so start must run first in each
     * test.
     */
    private MedServer _server;

    /**
     * All three listener kinds write the same event names, so a recorded string tells placements
     * apart only by line item id, such as li-admob-inter versus li-admob-rewarded; the reason
     * passed to show failures is dropped.
     */
    private final class Recorder implements InterstitialListener, RewardedListener, BannerListener {
        private void add(String event, LineItem li) { _events.add(event + " " + li.getId()); }
        @Override public void onInterstitialDismissed(LineItem li) { add("dismissed", li); }
        @Override public void onInterstitialExpired(LineItem li) { add("expired", li); }
        @Override public void onInterstitialFetched(LineItem li) { add("fetched", li); }
        @Override public void onInterstitialShowFailed(LineItem li, String reason) { add("showFailed", li); }
        @Override public void onInterstitialShown(LineItem li) { add("shown", li); }
        @Override public void onRewardedDismissed(LineItem li) { add("dismissed", li); }
        @Override public void onRewardedExpired(LineItem li) { add("expired", li); }
        @Override public void onRewardedFetched(LineItem li) { add("fetched", li); }
        @Override public void onRewardedRewarded(LineItem li) { add("rewarded", li); }
        @Override public void onRewardedShowFailed(LineItem li, String reason) { add("showFailed", li); }
        @Override public void onRewardedShown(LineItem li) { add("shown", li); }
        @Override public void onBannerDismissed(LineItem li) { add("dismissed", li); }
        @Override public void onBannerExpired(LineItem li) { add("expired", li); }
        @Override public void onBannerFetched(LineItem li) { add("fetched", li); }
        @Override public void onBannerShowFailed(LineItem li, String reason) { add("showFailed", li); }
        @Override public void onBannerShown(LineItem li) { add("shown", li); }
    }

    /**
     * Collections.frequency iterates the list, and a synchronizedList only guards single calls, so
     * the list's own lock is held while callbacks may still be adding.
     */
    private int count(String event) {
        synchronized (_events) {
            return Collections.frequency(_events, event);
        }
    }

    /**
     * Carries only the app id; each test adds the single placement id it exercises.
     */
    private static SayMedConfig.Builder config() {
        return new SayMedConfig.Builder("demo-app");
    }

    /**
     * Listeners are added only after startSdk has reset, initialised and started the SDK, so they
     * are registered with the instance this test drives.
     */
    private Activity start(SayMedConfig config) throws Exception {
        Activity activity = startSdk(config);
        _server = server();
        Recorder recorder = new Recorder();
        SayMed.addInterstitialListener(recorder);
        SayMed.addRewardedListener(recorder);
        SayMed.addBannerListener(recorder);
        return activity;
    }

    /** Statuses of the reports the stand-in got for a line item. */
    private Set<Integer> reportStatuses(String lineItemSid) {
        // Reports without a lineitemSid are skipped. A set keeps each status once, and callers
        // test it with containsAll, so extra or repeated statuses never fail a check.
        Set<Integer> statuses = new HashSet<>();
        for (JsonObject report : _server.getReports()) {
            if (report.has("lineitemSid") && report.get("lineitemSid").getAsString().equals(lineItemSid)) {
                statuses.add(report.get("status").getAsInt());
            }
        }
        return statuses;
    }

    @Test
    public void interstitialFetchesShowsRefetchesAndStops() throws Exception {
        start(config().withInterstitialId("inter-main").build());
        SayMed.fetchInterstitial();
        // The bad AdMob item fails, the walk goes on to the good one.
        assertTrue(pumpUntil(() -> count("fetched li-admob-inter") == 1, 5000));
        assertTrue(SayMed.hasInterstitial());

        SayMed.showInterstitial();
        assertTrue(pumpUntil(() -> count("shown li-admob-inter") == 1, 2000));
        // A second show of the same placement is only logged; a rewarded show fails.
        SayMed.showInterstitial();
        SayMed.showRewarded();
        assertTrue(pumpUntil(() -> count("dismissed li-admob-inter") == 1, 5000));
        // The count is still 1 after the second showInterstitial, so that call did not show the ad
        // again.
        assertEquals(1, count("shown li-admob-inter"));
        // The rewarded show is the only show failure so far, because no rewarded placement is
        // configured or fetched.
        assertEquals(1, count("showFailed <nil>"));
        // The consumed item is fetched again.
        assertTrue(pumpUntil(() -> count("fetched li-admob-inter") == 2, 5000));

        // Stops refetching; the show below uses the ad fetched a second time, and nothing replaces
        // it.
        SayMed.stopInterstitialFetching();
        SayMed.showInterstitial();
        assertTrue(pumpUntil(() -> count("dismissed li-admob-inter") == 2, 5000));
        // Five more seconds of looper time without a third fetch confirm that stopping took
        // effect.
        pump(5000);
        assertEquals(2, count("fetched li-admob-inter"));
        assertFalse(SayMed.hasInterstitial());

        // Nothing is loaded now, so this show fails, and the "<nil>" failure count rises to 2.
        SayMed.showInterstitial();
        assertTrue(pumpUntil(() -> count("showFailed <nil>") == 2, 1000));
    }

    @Test
    public void rewardedShowGivesRewardBeforeDismissAndReports() throws Exception {
        start(config().withRewardedId("rewarded-main").build());
        SayMed.fetchRewarded();
        assertTrue(pumpUntil(SayMed::hasRewarded, 5000));

        SayMed.showRewarded();
        assertTrue(pumpUntil(() -> count("dismissed li-admob-rewarded") == 1, 5000));
        // A copy is taken so that subList reads a stable snapshot of the synchronized list. The
        // first four events must match in order, so the reward must arrive after shown and before
        // dismissed.
        List<String> shown = new ArrayList<>(_events);
        assertEquals(List.of("fetched li-admob-rewarded", "shown li-admob-rewarded",
                "rewarded li-admob-rewarded", "dismissed li-admob-rewarded"), shown.subList(0, 4));

        // Attempt, fill, impression start and end, and the reward reach app/report/track.
        SayMed.onPause();
        // onPause sends the queued reports; the wait is for all five statuses on the rewarded line
        // item.
        assertTrue(pumpUntil(() -> reportStatuses("li-admob-rewarded").containsAll(Set.of(100, 101, 200, 201, 301)), 5000));
    }

    /**
     * Finds the container added to the activity's content view, identified as a FrameLayout whose
     * first child is an AdView. It returns null once that container is removed, which the hide
     * checks rely on.
     */
    private static FrameLayout bannerLayout(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); ++i) {
            View child = content.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0
                    && ((FrameLayout) child).getChildAt(0) instanceof AdView) {
                return (FrameLayout) child;
            }
        }
        return null;
    }

    @Test
    public void bannerShowsAtPositionHidesRefreshesAndReportsClick() throws Exception {
        // The shared server keeps reports from earlier tests, so only reports after this index are
        // scanned at the end.
        int before = server().getReports().size();
        // The 5000 ms refresh interval is what later makes the shown count reach 2 without another
        // fetch or show call.
        Activity activity = start(config().withBannerId("banner-main").withBannerRefreshIntevalMillis(5000).build());
        SayMed.fetchBanner();
        assertTrue(pumpUntil(() -> count("fetched li-admob-banner") == 1, 5000));

        SayMed.showBanner(BannerPosition.Top);
        assertTrue(pumpUntil(() -> count("shown li-admob-banner") == 1, 2000));
        FrameLayout layout = bannerLayout(activity);
        // Top places the container at the top, centred horizontally.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
        View first = layout.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // A 50 dp banner height in pixels, truncated: density 1.0 gives 50, and density 2.625
        // gives 131.
        assertEquals((int) (50 * density), first.getHeight());

        // After the refresh interval the next banner replaces the first.
        assertTrue(pumpUntil(() -> count("shown li-admob-banner") == 2, 7000));
        View second = bannerLayout(activity).getChildAt(0);
        assertNotSame(first, second);
        // The replaced view has been detached from the layout, not just hidden.
        assertEquals(null, first.getParent());

        // The click comes before hideBanner so that it lands on a banner still on screen.
        second.performClick();
        SayMed.hideBanner();
        assertTrue(pumpUntil(() -> bannerLayout(activity) == null, 1000));
        assertTrue(pumpUntil(() -> count("dismissed li-admob-banner") == 1, 1000));

        // Showing again after a hide builds a new container, now anchored to the bottom.
        SayMed.showBanner(BannerPosition.Bottom);
        assertTrue(pumpUntil(() -> count("shown li-admob-banner") == 3, 5000));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) bannerLayout(activity).getLayoutParams()).gravity);

        SayMed.hideBanner();
        assertTrue(pumpUntil(() -> count("dismissed li-admob-banner") == 2, 1000));

        // Each of the three banners reports its impression's start and end; the replaced one
        // with the refresh interval it was on screen.
        SayMed.onPause();
        assertTrue(pumpUntil(() -> reportStatuses("li-admob-banner").containsAll(Set.of(100, 101, 200, 201, 400)), 5000));
        List<Integer> durations = new ArrayList<>();
        int started = 0;
        // Only this test's reports are scanned. Entries without a lineitemSid become status 0 and
        // so match neither 200 nor 201.
        for (JsonObject report : _server.getReports().subList(before, _server.getReports().size())) {
            int status = report.has("lineitemSid") ? report.get("status").getAsInt() : 0;
            started += status == 200 ? 1 : 0;
            if (status == 201) {
                durations.add(report.get("impressionDuration").getAsInt());
            }
        }
        // Three impression starts: the first banner, its refresh and the banner shown at Bottom.
        assertEquals(3, started);
        assertEquals(3, durations.size());
        // The first duration belongs to the refreshed-away banner; the message prints all
        // durations if the check fails.
        assertTrue(durations.toString(), durations.get(0) >= 5000);
    }

    @Test
    public void failingWaterfallRetriesWithGrowingDelay() throws Exception {
        // Holds looper uptimes, since SystemClock under Robolectric advances with the pumped main
        // looper.
        List<Long> failedAt = Collections.synchronizedList(new ArrayList<>());
        start(config().withInterstitialId("inter-allbad").build());
        // Added after start, so the plugin sees only the failures of the fetch below.
        SayMed.addLogPlugin((event, lineItem) -> {
            if (event.equals("waterfallFailed")) {
                failedAt.add(SystemClock.uptimeMillis());
            }
        });
        SayMed.fetchInterstitial();
        // Three failures give two gaps to compare.
        assertTrue(pumpUntil(() -> failedAt.size() >= 3, 10_000));
        // Both gaps are measured between consecutive failures. Gaps of 1000 then 2000 ms pass,
        // while equal gaps or a first gap under 1000 ms fail.
        long first = failedAt.get(1) - failedAt.get(0);
        long second = failedAt.get(2) - failedAt.get(1);
        assertTrue(first + " < " + second, first >= 1000 && first < second);
        assertFalse(SayMed.hasInterstitial());

        SayMed.onPause();
        // The pause sends the queued reports, and the first all-bad item must have both status 100
        // and status 103.
        assertTrue(pumpUntil(() -> reportStatuses("li-admob-allbad-1").containsAll(Set.of(100, 103)), 5000));
    }
}
