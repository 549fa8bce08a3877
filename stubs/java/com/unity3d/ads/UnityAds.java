// Stand-in for the Unity Ads SDK's UnityAds: full-screen ads by placement id. A placement id of a
// letter then letters, digits or '_' loads; any other is DISABLED and fails with INVALID_ARGUMENT;
// before initialize, NOT_INITIALIZED. A shown ad starts, then after a short while finishes
// COMPLETED by itself; showing a placement that is not READY fails with SHOW_ERROR. Events come on
// the main looper, to every listener added. It draws nothing.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    /**
     * The SDK's enum has more codes, such as INITIALIZE_FAILED and VIDEO_PLAYER_ERROR; this stub
     * raises only these three.
     */
    public enum UnityAdsError {
        NOT_INITIALIZED,
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        DISABLED,
        WAITING,
        NO_FILL
    }

    public static final Handler main = new Handler(Looper.getMainLooper());
    static final long SHOW_MILLIS = 1_000L;
    private static final Pattern PLACEMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    private static final CopyOnWriteArrayList<IUnityAdsListener> _listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, PlacementState> _states = new HashMap<>();
    private static volatile String _gameId;

    /**
     * testMode is ignored and setup completes at once, so isInitialized is true on return; the SDK
     * initializes in the background and serves test ads when testMode is set.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode) {
        if (activity == null || gameId == null || gameId.isEmpty()) {
            throw new IllegalArgumentException("Unity Ads needs an activity and a game id");
        }
        _gameId = gameId;
    }

    public static boolean isInitialized() {
        return _gameId != null;
    }

    public static void addListener(IUnityAdsListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public static synchronized PlacementState getPlacementState(String placementId) {
        PlacementState state = _states.get(placementId);
        return state == null ? PlacementState.NOT_AVAILABLE : state;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    private static synchronized PlacementState setState(String placementId, PlacementState state) {
        PlacementState old = getPlacementState(placementId);
        _states.put(placementId, state);
        return old;
    }

    private static void stateChanged(final String placementId, final PlacementState state) {
        final PlacementState old = setState(placementId, state);
        if (old != state) {
            for (IUnityAdsListener l : _listeners) {
                l.onUnityAdsPlacementStateChanged(placementId, old, state);
            }
        }
    }

    /** The placement waits from this call on; the answer comes later. */
    public static void load(final String placementId) {
        if (placementId == null || isReady(placementId)) {
            return;
        }
        stateChanged(placementId, PlacementState.WAITING);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    stateChanged(placementId, PlacementState.NOT_AVAILABLE);
                    error(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
                } else if (!PLACEMENT.matcher(placementId).matches()) {
                    stateChanged(placementId, PlacementState.DISABLED);
                    error(UnityAdsError.INVALID_ARGUMENT, "No placement '" + placementId + "' in game " + _gameId);
                } else if (getPlacementState(placementId) == PlacementState.WAITING) {
                    stateChanged(placementId, PlacementState.READY);
                    for (IUnityAdsListener l : _listeners) {
                        l.onUnityAdsReady(placementId);
                    }
                }
            }
        });
    }

    /** Each READY placement shows once, then must be loaded again. */
    public static void show(final Activity activity, final String placementId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || !isReady(placementId)) {
                    error(UnityAdsError.SHOW_ERROR, "Placement '" + placementId + "' is not ready");
                    return;
                }
                stateChanged(placementId, PlacementState.NOT_AVAILABLE);
                for (IUnityAdsListener l : _listeners) {
                    l.onUnityAdsStart(placementId);
                }
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (IUnityAdsListener l : _listeners) {
                            l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                        }
                    }
                }, SHOW_MILLIS);
            }
        });
    }

    private static void error(UnityAdsError error, String message) {
        for (IUnityAdsListener l : _listeners) {
            l.onUnityAdsError(error, message);
        }
    }

    private UnityAds() {}
}
