// Stand-in for the ad SDK's banner timer: once started, it loads (so shows) the banner again every 30 s,
// until the banner is closed.
package com.yb.adsdk.polysdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yb.adsdk.polyutils.EnumUtil;

import ybad.AdManager;

public class AdTimerManager {
    static final long BANNER_MILLIS = 30000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            AdManager.getInstance().loadAdByType(EnumUtil.AdType.Banner);
            handler.postDelayed(this, BANNER_MILLIS);
        }
    };

    /** Starts the timer; a second call starts it over. */
    public static void startAutoBanner() {
        Log.d("AdTimerManager", "auto banner on");
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, BANNER_MILLIS);
    }

    static void stopAutoBanner() {
        handler.removeCallbacks(refresh);
    }
}
