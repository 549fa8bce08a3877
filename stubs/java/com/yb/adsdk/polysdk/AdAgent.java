// Stand-in for the ad SDK's agent base (one subclass per network and ad kind, see LocalAgents).
// A load ends after LOAD_MILLIS: ready, or failed when the unit key is empty; either way onLoadEnd
// runs. Showing puts a plain placeholder view over the activity; fullscreen kinds (and splash) close
// by themselves after SHOW_MILLIS. Banner and splash are shown by loading them.
package com.yb.adsdk.polysdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yb.adsdk.listener.ChannelSDKListener;

public abstract class AdAgent implements Comparable<AdAgent> {
    public static final long LOAD_MILLIS = 200;
    public static final long SHOW_MILLIS = 500;

    public AdUnitProp mAdUnitProp;
    public int index;
    public String TAG = "AdAgent";
    public Context mContext;
    public double ECPM;
    public double calECPM;
    /** Runs on the main thread at the end of every load, loaded or failed. */
    public Runnable onLoadEnd;

    private final boolean showOnLoad;
    private final boolean fullscreen;
    private final int gravity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity adsActivity;
    private Activity unityActivity;
    private ChannelSDKListener listener;
    private boolean loading, ready, cached, showPending;
    private FrameLayout.LayoutParams params;
    private View view;

    protected AdAgent(boolean showOnLoad, boolean fullscreen, int gravity) {
        this.showOnLoad = showOnLoad;
        this.fullscreen = fullscreen;
        this.gravity = gravity;
    }

    public void init(Activity activity) {
        adsActivity = activity;
        Log.d(TAG, "init " + mAdUnitProp.appKey);
    }

    public void setAdsActivity(Activity activity) {
        adsActivity = activity;
    }

    public void setUnityActivity(Activity activity) {
        unityActivity = activity;
    }

    public void setChannelSDKListener(ChannelSDKListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isCached() {
        return cached;
    }

    public void loadAd() {
        if (showOnLoad) {
            showPending = true;
        }
        if (ready) {
            if (showPending) {
                show();
            }
        } else if (!loading) {
            loading = true;
            handler.postDelayed(this::loadEnd, LOAD_MILLIS);
        }
    }

    /** Loads and shows with these layout params. */
    public void loadAd(FrameLayout.LayoutParams params) {
        this.params = params;
        showPending = true;
        loadAd();
    }

    public void firstLoadAd() {
        showPending = true;
        loadAd();
    }

    /** Shows when ready, else loads and shows. */
    public void showAd() {
        showPending = true;
        loadAd();
    }

    public void closeAd() {
        if (view == null) {
            return;
        }
        ((ViewGroup) view.getParent()).removeView(view);
        view = null;
        Log.d(TAG, "close");
        if (listener != null) {
            listener.onChannelClose();
        }
    }

    /** A fullscreen ad has been watched to its end. */
    protected void onComplete() {
    }

    public String dump() {
        return TAG + " loading:" + loading + " ready:" + ready + " " + mAdUnitProp.dump();
    }

    @Override
    public int compareTo(AdAgent other) {
        return Double.compare(other.value(), value());
    }

    private double value() {
        return ECPM > 0 ? ECPM : calECPM;
    }

    private void loadEnd() {
        loading = false;
        ready = cached = !mAdUnitProp.unitKey.isEmpty();
        Log.d(TAG, ready ? "loaded" : "load failed: empty unit key");
        if (listener != null) {
            if (ready) {
                listener.onChannelLoaded();
            } else {
                listener.onChannelLoadFailed("empty unit key");
            }
        }
        if (onLoadEnd != null) {
            onLoadEnd.run();
        }
        if (ready && showPending) {
            show();
        }
        showPending = false;
    }

    private void show() {
        showPending = false;
        ready = cached = false;
        Activity activity = adsActivity != null ? adsActivity : unityActivity;
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("ad " + mAdUnitProp.adType + " " + mAdUnitProp.unitKey);
        placeholder.setBackgroundColor(Color.LTGRAY);
        FrameLayout.LayoutParams lp = params;
        if (fullscreen) {
            lp = new FrameLayout.LayoutParams(-1, -1);
        } else if (lp == null) {
            lp = new FrameLayout.LayoutParams(-1, -2, gravity);
        }
        activity.addContentView(placeholder, lp);
        view = placeholder;
        Log.d(TAG, "show");
        if (listener != null) {
            listener.onChannelShow();
        }
        if (fullscreen) {
            handler.postDelayed(() -> {
                onComplete();
                closeAd();
            }, SHOW_MILLIS);
        }
    }
}
