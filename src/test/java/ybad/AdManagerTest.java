/*
 * Exercises AdManager end to end on a Robolectric activity with ad units on the Local network.
 * Their agents finish loading and showing after AdAgent.LOAD_MILLIS and SHOW_MILLIS of main-looper
 * time, which idle advances. A shown ad appears as a TextView in the activity's content view whose
 * text starts with "ad " and the type name, and the placeholder helpers count and inspect these.
 * One Recorder collects callbacks for every type, and log lines under fixed tags show the steps
 * that produce no callback.
 */
package ybad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yb.adsdk.listener.ChannelSDKListener;
import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polysdk.AdUnitProp;
import com.yb.adsdk.polysdk.AdUnitPropS;
import com.yb.adsdk.polysdk.RemoteConfig;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.adsdk.polyutils.EnumUtil.NetWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Activity activity;
    private AdManager manager;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered statically again in each test, because each test builds a fresh activity.
        AdManager.setUnityActivity(activity);
        manager = new AdManager();
        manager.init(activity, "app", "test");
        // One recorder serves every ad type, so its calls list interleaves callbacks from all
        // types in the order they arrive.
        for (AdType type : AdType.values()) {
            manager.setListener(listener, type);
        }
    }

    @After
    public void tearDown() {
        // RemoteConfig's static keys are set by the config test; clearing them leaves the next
        // test in the not-initialised state.
        RemoteConfig.NAK = "";
        RemoteConfig.IMK = "";
    }

    @Test
    public void setUpFromRemoteConfigAndSkipsUnitOfUnknownNetwork() {
        // Before NAK is set, loading from config only logs that RemoteConfig is not initialised.
        manager.loadAdUnitsFromConfig("Local");
        assertTrue(logged("PolyManager", "RemoteConfig not init"));
        RemoteConfig.NAK = "app";
        RemoteConfig.IMK = "image-1";
        manager.loadAdUnitsFromConfig("Local");
        // reloadAds starts loading the configured units; the inter image becomes ready only after
        // LOAD_MILLIS of looper time.
        manager.reloadAds(activity);
        assertTrue(manager.isInitDone());
        assertFalse(manager.isInterImageReady());
        idle(AdAgent.LOAD_MILLIS);
        assertTrue(manager.isInterImageReady());
        assertFalse(manager.isRewardVideoReady());
        // The reward-video check fails with this toast, naming its empty manager list.
        assertEquals("RewardVideo mManagerList is empty", ShadowToast.getTextOfLatestToast());

        // The banner unit's network is null, so "AdAgent is null" is logged for it, while the
        // native unit beside it still loads.
        manager.initAds(activity, Arrays.asList(new AdUnitProp(1, 0, null, "app", "x", AdType.Banner),
                unit(AdType.Native, 1)));
        assertTrue(logged("PolyManager", "AdAgent is null"));
        assertFalse(manager.isNativeAdReady());
        idle(AdAgent.LOAD_MILLIS);
        assertTrue(manager.isNativeAdReady());
    }

    @Test
    public void interstitialsAndRewardVideoShowThroughTheirAgents() {
        // The test switches to getInstance() and sets the listeners for its three types on it
        // before initAds.
        manager = AdManager.getInstance();
        manager.setListener(listener, AdType.InterImage);
        manager.setListener(listener, AdType.InterVideo);
        manager.setListener(listener, AdType.RewardVideo);
        manager.initAds(activity, Arrays.asList(unit(AdType.InterImage, 1), unit(AdType.InterVideo, 1),
                unit(AdType.RewardVideo, 1)));
        manager.showInterVideo();
        // Showing the inter video before any load only shows this toast.
        assertEquals("广告未加载完成", ShadowToast.getTextOfLatestToast());

        manager.loadInterImage();
        manager.loadRewardVideo();
        assertFalse(manager.isInterImageReady());
        idle(AdAgent.LOAD_MILLIS);
        assertTrue(manager.isInterImageReady());
        assertTrue(manager.isRewardVideoReady());
        manager.showInterImage();
        // Showing adds one placeholder at once, which goes away after SHOW_MILLIS.
        assertEquals(1, shown("InterImage"));
        idle(AdAgent.SHOW_MILLIS);
        assertEquals(0, shown("InterImage"));
        manager.showRewardVideo();
        idle(AdAgent.SHOW_MILLIS);
        // Three loaded callbacks come before the first show, and the reward video reports rewarded
        // true before its close.
        assertEquals(Arrays.asList("loaded", "loaded", "loaded", "show", "close", "show", "rewarded true", "close"),
                listener.calls);
        // Showing used up the ready inter image.
        assertFalse(manager.isInterImageReady());
    }

    @Test
    public void bannerShowsWithAutoBannerAndStaysHidden() {
        manager = AdManager.getInstance();
        manager.setListener(listener, AdType.Banner);
        manager.initAds(activity, Arrays.asList(unit(AdType.Banner, 1)));
        // The banner shows once loaded, with no further call after showBanner.
        manager.showBanner();
        idle(AdAgent.LOAD_MILLIS);
        assertEquals(1, shown("Banner"));
        manager.hideBanner();
        // Idling 31 s after hideBanner checks that nothing brings the banner back in that span:
        // only one show is recorded.
        idle(31000);
        assertEquals(0, shown("Banner"));
        assertEquals(Arrays.asList("loaded", "show", "close"), listener.calls);
    }

    @Test
    public void splashShowsAndFirstSplashUsesItsOwnListener() {
        manager.initAds(activity, Arrays.asList(unit(AdType.Splash, 1)));
        manager.showSplash();
        idle(AdAgent.LOAD_MILLIS);
        assertEquals(1, shown("Splash"));
        idle(AdAgent.SHOW_MILLIS);
        assertEquals(0, shown("Splash"));

        Recorder first = new Recorder();
        // The first splash gets its own Recorder. The shared listener's calls stay at the three
        // from the earlier splash, so first-splash events reach only that Recorder.
        manager.loadFirstSplash(new AdUnitPropS(1, 0, NetWork.Local, "app", "first", AdType.Splash), first);
        idle(AdAgent.LOAD_MILLIS);
        idle(AdAgent.SHOW_MILLIS);
        assertEquals(Arrays.asList("loaded", "show", "close"), first.calls);
        assertEquals(Arrays.asList("loaded", "show", "close"), listener.calls);
    }

    @Test
    public void nativeAndInfoFlowShowInTheirSizeAndClose() {
        manager.initAds(activity, Arrays.asList(unit(AdType.Native, 1)));
        manager.showInfoFlowAd();
        // Without info-flow params, only this log line appears and nothing shows.
        assertTrue(logged("NativeAdagent", "infoFlowConfig is null"));
        manager.showNativeAd();
        idle(AdAgent.LOAD_MILLIS);
        assertEquals(1, shown("Native"));
        manager.closeNativeAd();
        // closeNativeAd removes the placeholder at once, with no looper time.
        assertEquals(0, shown("Native"));

        manager.setInfoFlowParams(new FrameLayout.LayoutParams(300, 200, Gravity.TOP));
        manager.showInfoFlowAd();
        idle(AdAgent.LOAD_MILLIS);
        // The 300 width from the info-flow params is used unchanged as pixels.
        assertEquals(300, placeholder("Native").getLayoutParams().width);
        manager.closeNativeAd();
        manager.showNativeAdWithSize(100, 50);
        idle(AdAgent.LOAD_MILLIS);
        // The size given to showNativeAdWithSize is scaled by display density and rounded: 50
        // becomes 100 px at density 2.0 and 75 px at 1.5.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density),
                placeholder("Native").getLayoutParams().height);
    }

    @Test
    public void preloadLoadsTypeAndFirstLaunchRegistersOnce() throws InterruptedException {
        manager.initAds(activity, Arrays.asList(unit(AdType.InterImage, 1)));
        manager.preloadAds(AdType.InterImage);
        // The loop both sleeps and idles, up to 100 times, so the loaded callback arrives whether
        // the load is started on another thread or on the main looper.
        for (int i = 0; i < 100 && listener.calls.isEmpty(); i++) {
            Thread.sleep(10);
            idle(AdAgent.LOAD_MILLIS);
        }
        assertEquals(Arrays.asList("loaded"), listener.calls);

        manager.registerIfFirstLaunch();
        manager.registerIfFirstLaunch();
        // Two calls log once under MainActivity, so the second call registers nothing.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
    }

    @Test
    public void refreshTakesBestAgentFirstAndCapsLoadsUntilOneEnds() {
        // Three inter-image units with ECPM 1, 3 and 2, given out of order.
        manager.initAds(activity, Arrays.asList(unit(AdType.InterImage, 1), unit(AdType.InterImage, 3),
                unit(AdType.InterImage, 2)));
        manager.refreshCurrentAgent(AdType.InterImage);
        // The highest ECPM becomes the current agent, and two loads start.
        assertEquals(3, manager.currentAgent.ECPM, 0);
        assertEquals(2, loadsStarted());
        manager.refreshCurrentAgent(AdType.InterImage);
        // A refresh while those two loads are still running starts none.
        assertEquals(2, loadsStarted());
        idle(AdAgent.LOAD_MILLIS);
        manager.refreshCurrentAgent(AdType.InterImage);
        // After the loads end, the next refresh starts one more; the ECPM 3 agent stays current
        // and is ready.
        assertEquals(3, loadsStarted());
        assertEquals(3, manager.currentAgent.ECPM, 0);
        assertTrue(manager.currentAgent.isReady());

        manager.refreshCurrentAgent(AdType.Banner);
        // With no banner units, the current agent becomes null.
        assertNull(manager.currentAgent);
    }

    private static AdUnitProp unit(AdType type, int ecpm) {
        // The ECPM goes in first, and the id joins type and ECPM, as in "InterImage-3".
        return new AdUnitProp(ecpm, 0, NetWork.Local, "app", type + "-" + ecpm, type);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    private static long loadsStarted() {
        // Counts every load log line so far in this test, so each assert above is a running total.
        return ShadowLog.getLogsForTag("PolyManager").stream()
                .filter(item -> item.msg.startsWith("refreshCurrAgent adagent load:")).count();
    }

    private List<TextView> placeholders(String kind) {
        // Only direct children of the content view are searched.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView
                    && ((TextView) content.getChildAt(i)).getText().toString().startsWith("ad " + kind)) {
                views.add((TextView) content.getChildAt(i));
            }
        }
        return views;
    }

    private TextView placeholder(String kind) {
        // Throws IndexOutOfBoundsException when nothing of that kind is shown, which fails the
        // test at that point.
        return placeholders(kind).get(0);
    }

    private int shown(String kind) {
        return placeholders(kind).size();
    }

    static class Recorder implements ChannelSDKListener {
        final List<String> calls = new ArrayList<>();

        public void onChannelLoaded() {
            calls.add("loaded");
        }

        public void onChannelLoadFailed(String message) {
            calls.add("failed " + message);
        }

        public void onChannelShow() {
            calls.add("show");
        }

        public void onChannelClose() {
            calls.add("close");
        }

        public void onChannelRewarded(boolean rewarded) {
            calls.add("rewarded " + rewarded);
        }
    }
}
