// Stand-in for the Vungle SDK's Vungle: full-screen ads by placement. The app's placements and
// their kinds (interstitial, rewarded, banner) come, at init, from the class-path resource
// vungle-placements.properties (it stands in for the network's dashboard). Loading a placement
// that is not there, or of another kind, fails with PLACEMENT_NOT_FOUND; before init,
// NOT_INITIALIZED. A shown ad starts, then after a short while ends by itself (a rewarded one
// rewards first). Callbacks come on the main looper. It draws nothing.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    static final Handler main = new Handler(Looper.getMainLooper());
    static final long SHOW_MILLIS = 1_000L;

    /** Placement id to kind, once initialized. */
    private static final Map<String, String> _placements = new HashMap<>();
    private static final Set<String> _cached = new HashSet<>();
    static volatile Context appContext;

    public static void init(final String appId, Context context, final InitCallback callback, VungleSettings settings) {
        if (appId == null || appId.isEmpty() || context == null || callback == null) {
            throw new IllegalArgumentException("Vungle needs an app id, a context and a callback");
        }
        final Properties placements = new Properties();
        try (InputStream in = Vungle.class.getClassLoader().getResourceAsStream("vungle-placements.properties")) {
            if (in != null) {
                placements.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        appContext = context.getApplicationContext();
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (_placements) {
                    for (String id : placements.stringPropertyNames()) {
                        _placements.put(id, placements.getProperty(id).trim());
                    }
                }
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
    }

    public static Collection<String> getValidPlacements() {
        synchronized (_placements) {
            return Collections.unmodifiableSet(new HashSet<>(_placements.keySet()));
        }
    }

    /** Null when the placement of this kind can load, else the error code. */
    static Integer checkPlacement(String placementId, boolean banner) {
        if (appContext == null) {
            return VungleException.NOT_INITIALIZED;
        }
        synchronized (_placements) {
            String kind = _placements.get(placementId);
            return kind == null || banner != kind.equals("banner") ? Integer.valueOf(VungleException.PLACEMENT_NOT_FOUND) : null;
        }
    }

    static void load(final String placementId, final boolean banner, final LoadAdCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Integer error = checkPlacement(placementId, banner);
                if (error != null) {
                    callback.onError(placementId, new VungleException(error));
                    return;
                }
                synchronized (_cached) {
                    _cached.add(placementId);
                }
                callback.onAdLoad(placementId);
            }
        });
    }

    /** Takes the placement's cached ad, if it has one. */
    static boolean take(String placementId) {
        synchronized (_cached) {
            return _cached.remove(placementId);
        }
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        load(placementId, false, callback);
    }

    static boolean isCached(String placementId) {
        synchronized (_cached) {
            return _cached.contains(placementId);
        }
    }

    public static boolean canPlayAd(String placementId) {
        return checkPlacement(placementId, false) == null && isCached(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean ok = checkPlacement(placementId, false) == null && take(placementId);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY));
                    return;
                }
                callback.onAdStart(placementId);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean rewarded;
                        synchronized (_placements) {
                            rewarded = "rewarded".equals(_placements.get(placementId));
                        }
                        if (rewarded) {
                            callback.onAdRewarded(placementId);
                        }
                        callback.onAdEnd(placementId, true, false);
                        callback.onAdEnd(placementId);
                    }
                }, SHOW_MILLIS);
            }
        });
    }

    private Vungle() {}
}
