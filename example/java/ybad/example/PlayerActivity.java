/*
 * Hands this activity to AdManager and sets it up with one printing listener per AdType and the
 * local ad-unit config, then reloads the ads. SDKBridge messages and pay results are printed too.
 * onCreate then posts a timeline of ad calls to the main looper, at delays of 0 to 5000 ms, ending
 * in one order. Every printed line carries the milliseconds since the activity was constructed.
 * YbadExample advances the looper and polls payDone to know when the order has finished.
 */
package ybad.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.yb.adsdk.listener.ChannelSDKListener;
import com.yb.adsdk.polybridge.SDKBridge;
import com.yb.adsdk.polysdk.AdUnitPropS;
import com.yb.adsdk.polyutils.EnumUtil;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.pay.listener.PayListener;

import ybad.AdManager;
import ybad.PayManager;
import ybad.PayParams;

/** Stands in for the game's player activity: sets ybad up, then plays a timeline of ad calls and one order. */
public class PlayerActivity extends Activity {
    /**
     * Set by either pay outcome; YbadExample stops waiting once it is true.
     */
    volatile boolean payDone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Captured when the activity object is built, so printed times are relative to that moment.
     */
    private final long start = SystemClock.uptimeMillis();

    void print(String line) {
        System.out.println("[" + (SystemClock.uptimeMillis() - start) + " ms] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        AdManager ads = AdManager.getInstance();
        AdManager.setUnityActivity(this);
        ads.init(this, "example-app", "example");
        // Each AdType gets its own Printer, named after the constant, so output shows which type
        // each callback belongs to.
        for (AdType type : AdType.values()) {
            ads.setListener(new Printer(type.name()), type);
        }
        ads.loadAdUnitsFromConfig("Local");
        ads.reloadAds(this);
        // Messages sent to the game are printed instead of delivered.
        SDKBridge.game = message -> print("game <- " + message);
        PayManager.payListener = new PayListener() {
            // Start and request events are ignored; only the two outcomes print and end the wait.
            public void onPayStart(PayParams order) {}
            public void onPayRequest(PayParams order) {}
            public void onPaySuccess(PayParams order) {
                print("pay success " + order.amount);
                payDone = true;
            }
            public void onPayFailure(PayParams order, String message) {
                print("pay failure " + order.amount + ": " + message);
                payDone = true;
            }
        };

        // Readiness is printed at 0 ms and again at 400 ms, so the two lines show what loaded in
        // between.
        at(0, () -> {
            ads.registerIfFirstLaunch();
            ads.showInterVideo(); // not loaded yet: toast
            print("ready? image " + ads.isInterImageReady() + " video " + ads.isInterVideoReady()
                    + " reward " + ads.isRewardVideoReady());
        });
        at(400, () -> print("ready? image " + ads.isInterImageReady() + " video " + ads.isInterVideoReady()
                + " reward " + ads.isRewardVideoReady()));
        // Ad shows are 600 ms apart; the banner is hidden 400 ms after it is shown.
        at(500, ads::showInterImage);
        at(1100, ads::showInterVideo);
        at(1700, ads::showRewardVideo);
        at(2300, ads::showBanner);
        at(2700, ads::hideBanner);
        at(2800, ads::showSplash);
        at(3500, ads::showNativeAd);
        // The native ad shown at 3500 ms is closed before the info-flow ad is shown in a 300 by
        // 200 frame at the top.
        at(3900, () -> {
            ads.closeNativeAd();
            ads.setInfoFlowParams(new FrameLayout.LayoutParams(300, 200, Gravity.TOP));
            ads.showInfoFlowAd();
        });
        at(4300, () -> {
            ads.closeNativeAd();
            // This splash unit is built by hand and reports through its own Printer instead of the
            // per-type listener.
            ads.loadFirstSplash(new AdUnitPropS(1, 0, EnumUtil.NetWork.Local, "example-app", "splash-first",
                    AdType.Splash), new Printer("first splash"));
        });
        at(5000, () -> {
            // The order's amount is the string "vip", and its notify URL uses an example scheme.
            PayParams order = new PayParams();
            order.amount = "vip";
            order.notifyUrl = "example://order/1";
            PayManager.pay(order);
            PayManager.startPayIconTimer(2000);
        });
    }

    /**
     * Every delay is counted from posting time, and all steps are posted during onCreate, so the
     * delays are offsets from onCreate, not from the previous step.
     */
    private void at(long millis, Runnable step) {
        handler.postDelayed(step, millis);
    }

    /**
     * Prefixes each ChannelSDKListener callback with its name.
     */
    private class Printer implements ChannelSDKListener {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        public void onChannelLoaded() {
            print(name + " loaded");
        }

        public void onChannelLoadFailed(String message) {
            print(name + " load failed: " + message);
        }

        public void onChannelShow() {
            print(name + " show");
        }

        public void onChannelClose() {
            print(name + " close");
        }

        public void onChannelRewarded(boolean rewarded) {
            print(name + " rewarded " + rewarded);
        }
    }
}
