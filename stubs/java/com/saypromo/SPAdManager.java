// Stand-in for the SayPromo SDK's SPAdManager: one interstitial and one rewarded video at a time,
// each with one delegate (the last listener given, until cleared). A request needs an app id and a
// placement id of a letter then letters, digits or '_'; anything else fails with
// INVALID_ARGUMENT. An RTB load (loadInterstitial) also needs an adm that is a JSON object whose
// "placementId" is that placement, else it fails with NO_FILL. A shown ad starts, then after a
// short while finishes COMPLETED by itself. Events come on the main looper. It draws nothing.
package com.saypromo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class SPAdManager {
    public enum SayPromoAdsError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        NO_FILL,
        SHOW_ERROR
    }

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        NO_FILL
    }

    static final long SHOW_MILLIS = 1_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Pattern PLACEMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final Map<String, String> _tokens = new HashMap<>();

    /** The ad of one type: its delegate and the placement that is loaded, if any. */
    private static final class Slot {
        ISayPromoAdsExtendedListener delegate;
        String readyPlacement;
        String showingPlacement;

        void load(final String appId, final String placementId, final String adm, ISayPromoAdsExtendedListener listener) {
            delegate = listener;
            main.post(new Runnable() {
                @Override
                public void run() {
                    SayPromoAdsError error = null;
                    if (appId == null || appId.isEmpty() || placementId == null || !PLACEMENT.matcher(placementId).matches()) {
                        error = SayPromoAdsError.INVALID_ARGUMENT;
                    } else if (adm != null && !placementId.equals(admPlacement(adm))) {
                        error = SayPromoAdsError.NO_FILL;
                    }
                    PlacementState old = placementId != null && placementId.equals(readyPlacement) ? PlacementState.READY : PlacementState.NOT_AVAILABLE;
                    readyPlacement = error == null ? placementId : null;
                    if (delegate == null) {
                        return;
                    }
                    if (error != null) {
                        delegate.onSayPromoAdsError(error, "SayPromo can't load " + placementId);
                        return;
                    }
                    delegate.onSayPromoAdsPlacementStateChanged(placementId, old, PlacementState.READY);
                    delegate.onSayPromoAdsReady(placementId);
                }
            });
        }

        boolean isReady(String placementId) {
            return placementId != null && placementId.equals(readyPlacement);
        }

        void show(Activity activity, final String placementId) {
            final boolean ok = activity != null && isReady(placementId) && showingPlacement == null;
            if (ok) {
                readyPlacement = null;
                showingPlacement = placementId;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!ok) {
                        if (delegate != null) {
                            delegate.onSayPromoAdsError(SayPromoAdsError.SHOW_ERROR, "SayPromo has no ad to show for " + placementId);
                        }
                        return;
                    }
                    if (delegate != null) {
                        delegate.onSayPromoAdsStart(placementId);
                    }
                    main.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showingPlacement = null;
                            if (delegate != null) {
                                delegate.onSayPromoAdsFinish(placementId, FinishState.COMPLETED);
                            }
                        }
                    }, SHOW_MILLIS);
                }
            });
        }
    }

    private static final Slot _interstitial = new Slot();
    private static final Slot _rewarded = new Slot();

    private static String admPlacement(String adm) {
        try {
            return new JSONObject(adm).optString("placementId", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The bid token of this device for an app: made once, then the same for every bid. */
    public static String getBidToken(String appId) {
        synchronized (_tokens) {
            String token = _tokens.get(appId);
            if (token == null) {
                token = UUID.randomUUID().toString();
                _tokens.put(appId, token);
            }
            return token;
        }
    }

    public static void loadInterstitial(Activity activity, String appId, String placementId, String adm, ISayPromoAdsExtendedListener listener) {
        _interstitial.load(appId, placementId, adm == null ? "" : adm, listener);
    }

    public static void requestInterstitialWithCustomEventInfo(Activity activity, String appId, String placementId, ISayPromoAdsExtendedListener listener) {
        _interstitial.load(appId, placementId, null, listener);
    }

    public static boolean isInterstitialReady(String placementId) {
        return _interstitial.isReady(placementId);
    }

    public static void showInterstitialWithCustomEventInfo(Activity activity) {
        _interstitial.show(activity, _interstitial.readyPlacement);
    }

    public static void clearInterstitialDelegate() {
        _interstitial.delegate = null;
    }

    public static void requestRewardedVideoWithCustomEventInfo(Activity activity, String appId, String placementId, ISayPromoAdsExtendedListener listener) {
        _rewarded.load(appId, placementId, null, listener);
    }

    public static boolean isRewardedReady(String placementId) {
        return _rewarded.isReady(placementId);
    }

    public static void showRewardedVideoWithCustomEventInfo(Activity activity, String placementId) {
        _rewarded.show(activity, placementId);
    }

    public static void clearRewardedDelegate() {
        _rewarded.delegate = null;
    }

    private SPAdManager() {}
}
