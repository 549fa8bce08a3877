/*
 * Runs the whole SDK through SdkTestSupport.startSdk against the server from server(), fetches and
 * shows each ad type, and checks the waterfall events a log plugin collected. start configures
 * only the ad spots a test passes in. The show helpers fetch, wait for readiness, show and then
 * pump the looper. assertOrder checks that the expected events appear as an ordered subsequence,
 * so other events may fall between them. The APS and RTB tests also read the reports and RTB win
 * notices the server received, counting them beforehand so that only new entries are checked.
 */
package by.pellevan.med.plugins;

import static by.pellevan.med.SdkTestSupport.pump;
import static by.pellevan.med.SdkTestSupport.pumpUntil;
import static by.pellevan.med.SdkTestSupport.server;
import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.SayMed;
import by.pellevan.med.SayMedConfig;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each ad network through SayMed against the server stand-in: its ads with a waterfall
 * of its items (a bad placement first), APS bids priced into the waterfall, and RTB through
 * SayPromo.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    /** Waterfall events as "event sid". */
    private final List<String> _events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only non-null ids are configured, so a spot passed as null is never set up. The log plugin
     * is added after startSdk returns, so any event emitted before then cannot reach it.
     */
    private Activity start(String interstitial, String rewarded, String banner) throws Exception {
        SayMedConfig.Builder config = new SayMedConfig.Builder("demo-app");
        if (interstitial != null) config.withInterstitialId(interstitial);
        if (rewarded != null) config.withRewardedId(rewarded);
        if (banner != null) config.withBannerId(banner);
        Activity activity = startSdk(config.build());
        // Each event is stored as its name, followed by a space and the line item id when there is
        // one, e.g. "itemReady li-fyber-inter".
        SayMed.addLogPlugin((event, li) -> _events.add(event + (li == null ? "" : " " + li.getId())));
        return activity;
    }

    /** Each expected event comes, in this order, among the events seen. */
    private void assertOrder(String... expected) {
        // Searches a copy of the collected events.
        List<String> events = new ArrayList<>(_events);
        int at = 0;
        for (String e : expected) {
            // Each search starts just past the previous match, so the expected events must keep
            // their order but need not be adjacent. For events [x, a, y, b], expecting a then b
            // finds a at 1 (at becomes 2), then finds b at 1 in [y, b] (at becomes 4).
            int i = events.subList(at, events.size()).indexOf(e);
            assertTrue(e + " missing (in order) from " + events, i >= 0);
            at += i + 1;
        }
    }

    private void showInterstitial() throws Exception {
        SayMed.fetchInterstitial();
        // Fails the test unless an interstitial is ready within 10 000 ms of pumped time.
        assertTrue(pumpUntil(SayMed::hasInterstitial, 10_000));
        SayMed.showInterstitial();
        // The later order checks expect dismissed for this item, so the ad has to close on its own
        // within this 2.5 s pump.
        pump(2_500);
    }

    private void showRewarded() throws Exception {
        SayMed.fetchRewarded();
        assertTrue(pumpUntil(SayMed::hasRewarded, 10_000));
        SayMed.showRewarded();
        pump(2_500);
    }

    private View showBanner(Activity activity, String sdkPackage) throws Exception {
        SayMed.fetchBanner();
        // The banner fetch waits for any itemReady event instead of a has-check, and whether that
        // event arrived is not asserted.
        pumpUntil(() -> _events.stream().anyMatch(e -> e.startsWith("itemReady")), 10_000);
        SayMed.showBanner(BannerPosition.Bottom);
        pump(1_000);
        // The banner view is found by the SDK's package prefix in the decor view while it is
        // shown, must be gone after hideBanner, and the view found while shown is returned.
        View view = find(activity.getWindow().getDecorView(), sdkPackage);
        SayMed.hideBanner();
        pump(500);
        assertNull(find(activity.getWindow().getDecorView(), sdkPackage));
        return view;
    }

    /** The first view in the tree whose class is in the SDK's package. */
    private static View find(View view, String sdkPackage) {
        // Depth-first and pre-order: a matching group is returned before its children are
        // searched, and null comes back when no class name in the tree has the prefix.
        if (view.getClass().getName().startsWith(sdkPackage)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View found = find(group.getChildAt(i), sdkPackage);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void fyberInterstitialAndBanner() throws Exception {
        Activity activity = start("inter-fyber", null, "banner-fyber");
        showInterstitial();
        View banner = showBanner(activity, "com.fyber.");
        // The '-bad' item is tried first and errors, then the good item fills, and the banner's
        // events follow the interstitial's.
        assertOrder("itemAttempt li-fyber-inter-bad", "itemError li-fyber-inter-bad", "itemReady li-fyber-inter",
                "showStarted li-fyber-inter", "dismissed li-fyber-inter", "itemConsumed li-fyber-inter",
                "showStarted li-fyber-banner", "dismissed li-fyber-banner");
        assertNotNull(banner);

        // with no activity left the show fails, and the spot waits for the next activity
        Object manager = ReflectionHelpers.getStaticField(Class.forName("by.pellevan.med.SayMedManager"), "_instance");
        ReflectionHelpers.setField(manager, "_activity", null);
        SayMed.showBanner(BannerPosition.Bottom);
        pump(1_000);
        // The earlier banner's dismissed must come before the new showFailed.
        assertOrder("dismissed li-fyber-banner", "showFailed li-fyber-banner");
    }

    @Test
    public void unityInterstitialAndBanner() throws Exception {
        Activity activity = start("inter-unity", null, "banner-unity");
        showInterstitial();
        assertNotNull(showBanner(activity, "com.unity3d."));
        assertOrder("itemAttempt li-unity-inter-bad", "itemError li-unity-inter-bad", "itemReady li-unity-inter",
                "showStarted li-unity-inter", "dismissed li-unity-inter", "itemConsumed li-unity-inter",
                "showStarted li-unity-banner", "dismissed li-unity-banner");
    }

    @Test
    public void vungleInterstitialRewardedAndBanner() throws Exception {
        Activity activity = start("inter-vungle", "rewarded-vungle", "banner-vungle");
        showInterstitial();
        showRewarded();
        assertNotNull(showBanner(activity, "com.vungle."));
        assertOrder("itemError li-vungle-inter-bad", "itemReady li-vungle-inter", "showStarted li-vungle-inter",
                "dismissed li-vungle-inter", "showStarted li-vungle-rewarded", "rewarded li-vungle-rewarded",
                "dismissed li-vungle-rewarded", "showStarted li-vungle-banner", "dismissed li-vungle-banner");
    }

    @Test
    public void sayPromoInterstitialAndRewarded() throws Exception {
        start("inter-saypromo", "rewarded-saypromo", null);
        showInterstitial();
        showRewarded();
        assertOrder("itemError li-saypromo-inter-bad", "itemReady li-saypromo-inter", "showStarted li-saypromo-inter",
                "dismissed li-saypromo-inter", "showStarted li-saypromo-rewarded", "rewarded li-saypromo-rewarded",
                "dismissed li-saypromo-rewarded");
    }

    @Test
    public void apsBidsArePricedIntoTheWaterfallAndReported() throws Exception {
        Activity activity = start("inter-aps", null, "banner-aps");
        List<Integer> cpms = Collections.synchronizedList(new ArrayList<>());
        // A second log plugin records the cpm of each item as it becomes ready, in order, so the
        // first entry belongs to the interstitial.
        SayMed.addLogPlugin((event, li) -> { if (li != null && event.equals("itemReady")) cpms.add(li.getCpm()); });
        // Reports already held by the server are counted, so only those sent during this test are
        // examined below.
        int reports = server().getReports().size();
        // Two seconds of pumped time pass before any fetch, so requests started by start() can
        // finish first.
        pump(2_000);
        showInterstitial();
        assertNotNull(showBanner(activity, "com.amazon."));
        // Slot ...0a bids 320x480p3 (5.00), slot ...0b 320x50p4 (2.50); the slot with no bid is dropped.
        assertOrder("itemReady li-aps-inter", "showStarted li-aps-inter", "dismissed li-aps-inter",
                "itemReady li-aps-banner", "showStarted li-aps-banner");
        // The 5.00 bid becomes cpm 500 and the 2.50 bid becomes 250, the price times 100.
        assertEquals(Integer.valueOf(500), cpms.get(0));
        assertTrue(cpms.contains(250));
        // The slot without a bid never appears in any event.
        assertFalse(_events.toString().contains("li-aps-inter-nobid"));

        // After onPause and 2 s more, the new reports are scanned, and only those with a clientRtb
        // field are kept, each reduced to "placementId status".
        SayMed.onPause();
        pump(2_000);
        Set<String> rtb = new HashSet<>();
        List<JsonObject> all = server().getReports();
        for (JsonObject r : all.subList(reports, all.size())) {
            if (r.has("clientRtb")) rtb.add(r.get("placementId").getAsString() + " " + r.get("status").getAsInt());
        }
        // Slot ...0a must be reported with status 101, and the placement 'not-a-uuid' with 103.
        assertTrue(rtb.toString(), rtb.contains("1b2c3d4e-0000-4000-8000-00000000000a 101"));
        assertTrue(rtb.toString(), rtb.contains("not-a-uuid 103"));
    }

    @Test
    public void rtbInterstitialThroughSayPromo() throws Exception {
        // Win notices recorded so far are counted, so get(notices) below is the first notice from
        // this test.
        int notices = server().getRtbNotices().size();
        start("inter-rtb", null, null);
        // start alone must already have sent the RTB hello, which the server logs as the path
        // followed by the app id.
        assertTrue(server().getReceived().contains("app/rtb/hello demo-app"));
        showInterstitial();
        // The server answers the RTB item only to a player whose hello carried the SayPromo token.
        assertOrder("itemReady li-saypromo-rtb", "showStarted li-saypromo-rtb", "dismissed li-saypromo-rtb");
        JsonObject notice = server().getRtbNotices().get(notices);
        assertEquals("li-saypromo-rtb", notice.get("winLineItemSid").getAsString());
    }

    @Test
    public void allTenNetworksAreListed() throws Exception {
        start(null, null, null);
        List<String> names = new ArrayList<>();
        // The callback may run later on the looper, and names stays empty until it does, which
        // pumpUntil waits up to 1 s for.
        SayMed.getAdNetworksList((List<PluginConfig> configs) -> {
            for (PluginConfig c : configs) names.add(c.getPluginNetwork().toString());
        });
        pumpUntil(() -> !names.isEmpty(), 1_000);
        Collections.sort(names);
        // Sorting makes the check independent of the order the SDK lists networks in; exactly ten
        // names must appear, as PluginNetwork.toString gives them.
        assertEquals("[admob, applovin, aps, facebook, fyber, inmobi, ironsource, saypromo, unityads, vungle]", names.toString());
    }
}
