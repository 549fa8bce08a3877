/*
 * Wraps the Unity Ads SDK, which reports events by placement id through one global listener, so
 * that several adapters can share it. init registers that listener, starts the SDK and keeps its
 * consent metadata current. Adapters then register a UnityPluginListener for a placement with
 * addListener and call load and show. The listener fans each SDK event out to the adapters of its
 * placement. _showing and _loading record which placement is being shown and which are still
 * loading, so that onUnityAdsError, which names no placement, can be routed. A placement's
 * listeners are dropped when it finishes.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;
import android.content.Context;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.config.Mode;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registration of the Unity Ads network and the one SDK listener, which hands the SDK's events to
 * the adapters registered for each placement.
 */
public final class UnityPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.UnityAds,
            2020082400,
            "3.4.8");

    /**
     * Adapters waiting on each placement id. CopyOnWriteArrayList lets the SDK listener iterate
     * while adapters add or remove themselves.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<UnityPluginListener>> _listeners = new ConcurrentHashMap<>();
    /**
     * Placements asked to load that have not answered yet. An SDK error outside a show ends the
     * fetch of those among them the SDK does not offer.
     */
    private static final Set<String> _loading = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Counters behind setOrdinal and setMissedImpressionOrdinal, shared by all placements; the
     * first call sends 1, the third sends 3.
     */
    private static final AtomicInteger _ordinal = new AtomicInteger();
    private static final AtomicInteger _missedImpressionOrdinal = new AtomicInteger();
    /**
     * The placement passed to the last show, kept until its finish or an SDK error;
     * onUnityAdsError uses it to tell a show error from a load error.
     */
    private static volatile String _showing;

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                UnityInit.factory,
                UnityBanner.factory,
                UnityInterstitial.factory,
                RewardedPlugin.NONE);
    }

    /**
     * Starts the SDK for this game id and keeps its GDPR consent up to date. May throw.
     */
    static void init(final Activity activity, String appId, final PluginDeps deps) {
        // The single SDK listener is added before the SDK starts.
        UnityAds.addListener(_sdkListener);
        UnityAds.initialize(activity, appId, Mode.isNetworkInTestMode(PluginNetwork.UnityAds));

        // Tells the SDK the mediation's name and version through its metadata.
        MediationMetaData mediation = new MediationMetaData(activity);
        mediation.setName("SayMed");
        mediation.setVersion(SayMed.SDK_CANONICAL_VERSION);
        mediation.commit();

        // The consent listener keeps the application context, so it does not hold the activity for
        // as long as privacy keeps the listener.
        final Context appContext = activity.getApplicationContext();
        PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
            @Override
            public void onConsentChanged() {
                MetaData gdpr = new MetaData(appContext);
                gdpr.set("gdpr.consent", deps.privacy.canCollectPersonalInfo());
                gdpr.commit();
            }
        };
        deps.privacy.addConsentListener(consentListener);
        // Run once at once, so the SDK gets the current consent before any change is announced.
        consentListener.onConsentChanged();
    }

    static void addListener(String placementId, UnityPluginListener listener) {
        List<UnityPluginListener> list = _listeners.get(placementId);
        // Two threads may race to create the list; putIfAbsent keeps the first, and the second get
        // returns whichever won, so no listener ends up in a dropped list.
        if (list == null) {
            _listeners.putIfAbsent(placementId, new CopyOnWriteArrayList<UnityPluginListener>());
            list = _listeners.get(placementId);
        }
        list.add(listener);
    }

    static void removeListener(String placementId, UnityPluginListener listener) {
        List<UnityPluginListener> list = _listeners.get(placementId);
        // No list means none was added or the placement already finished and its list was dropped.
        if (list != null) {
            list.remove(listener);
        }
    }

    private static List<UnityPluginListener> listeners(String placementId) {
        // ConcurrentHashMap rejects null keys, so a null id is checked first; null or unknown ids
        // give an empty list and the dispatch loops need no checks.
        List<UnityPluginListener> list = placementId == null ? null : _listeners.get(placementId);
        return list == null ? Collections.<UnityPluginListener>emptyList() : list;
    }

    /**
     * A placement that is already ready is not announced again by the SDK, so it is reported here.
     */
    static void load(String placementId) {
        if (UnityAds.isReady(placementId)) {
            for (UnityPluginListener l : listeners(placementId)) {
                l.onUnityAdsReady();
            }
            return;
        }
        // Stays in _loading until ready, no fill or a fetch error arrives for it, so
        // onUnityAdsError can find it.
        _loading.add(placementId);
        UnityAds.load(placementId);
    }

    static boolean isReady(String placementId) {
        return UnityAds.isReady(placementId);
    }

    static void show(Activity activity, String placementId) {
        // Set before show so that an error the SDK reports during the show reaches this placement.
        _showing = placementId;
        UnityAds.show(activity, placementId);
    }

    static void setOrdinal(Context context) {
        MediationMetaData metaData = new MediationMetaData(context);
        metaData.setOrdinal(_ordinal.incrementAndGet());
        metaData.commit();
    }

    static void setMissedImpressionOrdinal(Context context) {
        MediationMetaData metaData = new MediationMetaData(context);
        metaData.setMissedImpressionOrdinal(_missedImpressionOrdinal.incrementAndGet());
        metaData.commit();
    }

    static String getNotReadyReason(String placementId) {
        // Before init any placement state would be misleading, so the missing init is reported
        // instead.
        if (!UnityAds.isInitialized()) {
            return "Unity Ads is not initialized";
        }
        return "placement state " + UnityAds.getPlacementState(placementId);
    }

    /**
     * Used for show errors: an SDK that is not initialized maps to -900, a bad argument to -100, a
     * show error to 1, anything else to 100.
     */
    static int toSayErrorCode(UnityAds.UnityAdsError error) {
        switch (error) {
            case NOT_INITIALIZED:
                return -900;
            case INVALID_ARGUMENT:
                return -100;
            case SHOW_ERROR:
                return 1;
            default:
                return 100;
        }
    }

    private static final IUnityAdsListener _sdkListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            // A ready placement has finished loading.
            _loading.remove(placementId);
            for (UnityPluginListener l : listeners(placementId)) {
                l.onUnityAdsReady();
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            for (UnityPluginListener l : listeners(placementId)) {
                l.onUnityAdsStart();
            }
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            for (UnityPluginListener l : listeners(placementId)) {
                l.onUnityAdsClick();
            }
        }

        /**
         * The placement's adapters are dropped after a finish, so an adapter kept after its
         * dismiss gets no events of the next show.
         */
        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
            // Only the placement being shown clears _showing; a finish of another placement leaves
            // it in place.
            if (placementId.equals(_showing)) {
                _showing = null;
            }
            // remove takes the whole list out, so a later removeListener finds nothing and a later
            // addListener starts a new list.
            List<UnityPluginListener> list = _listeners.remove(placementId);
            if (list != null) {
                for (UnityPluginListener l : list) {
                    l.onUnityAdsFinish(state);
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // With a show pending, the error goes to that placement's adapters as a show error and
            // _showing is cleared; otherwise it is matched against the loading placements.
            String showing = _showing;
            if (showing != null) {
                _showing = null;
                for (UnityPluginListener l : listeners(showing)) {
                    l.onUnityAdsShowError(error, message);
                }
                return;
            }
            ArrayList<String> loading;
            // Iterating a synchronized set needs its lock; the copy lets the loop below remove
            // entries without holding it.
            synchronized (_loading) {
                loading = new ArrayList<>(_loading);
            }
            for (String placementId : loading) {
                UnityAds.PlacementState state = UnityAds.getPlacementState(placementId);
                // Only placements the SDK cannot serve end with a fetch error; the others stay in
                // _loading for a later ready or no fill.
                if (state == UnityAds.PlacementState.NOT_AVAILABLE || state == UnityAds.PlacementState.DISABLED) {
                    _loading.remove(placementId);
                    for (UnityPluginListener l : listeners(placementId)) {
                        l.onUnityAdsFetchError(message);
                    }
                }
            }
        }

        /**
         * A placement that stops being ready outside its own show has expired.
         */
        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            // No fill ends the load whatever the old state was.
            if (newState == UnityAds.PlacementState.NO_FILL) {
                _loading.remove(placementId);
                for (UnityPluginListener l : listeners(placementId)) {
                    l.onUnityAdsNoFill();
                }
            } else if (oldState == UnityAds.PlacementState.READY && !placementId.equals(_showing)) {
                for (UnityPluginListener l : listeners(placementId)) {
                    l.onUnityAdsExpired();
                }
            }
        }
    };
}
