/*
 * Shows a Unity Ads interstitial through UnityPlugin, which loads by placement id and dispatches
 * SDK events to the listeners registered for that placement. fetch registers this object and
 * starts a load. Callbacks that arrive before show() go to the fetch listener, and those after it
 * go to the show listener. Expiry, fetch errors, no fill and show failures unregister this object,
 * while a normal finish leaves it registered. _isShowFinished lets only the first of a finish or a
 * show error report.
 */
package by.pellevan.med.plugins.unityads;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

final class UnityInterstitial implements InterstitialPlugin, UnityPluginListener {
    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new UnityInterstitial(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    /**
     * Written by fetch and show and read by UnityPlugin callbacks, which may run on another
     * thread.
     */
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);

    private String getNotReadyReason() {
        return UnityPlugin.getNotReadyReason(_lineItem.getPlacementId());
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // Registering before load means the ready or failure callback for this placement has a
        // listener to reach.
        UnityPlugin.addListener(_lineItem.getPlacementId(), this);
        UnityPlugin.load(_lineItem.getPlacementId());
    }

    @Override
    public void onUnityAdsClick() {
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }

    @Override
    public void onUnityAdsExpired() {
        // Only an expiry before show ends the fetch; it unregisters this object and reports
        // itemExpired.
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemExpired();
        }
    }

    @Override
    public void onUnityAdsFetchError(String message) {
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemFailed(100, message);
        }
    }

    @Override
    public void onUnityAdsFinish(UnityAds.FinishState finishState) {
        if (_showListener == null) {
            return;
        }

        // This flag is shared with onUnityAdsShowError, so whichever of finish or show error
        // arrives first is the only one reported.
        if (!_isShowFinished.compareAndSet(false, true)) {
            return;
        }

        // SKIPPED and COMPLETED dismiss and keep the registration, ERROR unregisters and fails
        // with code 100, and any other state throws IllegalStateException.
        switch (finishState) {
            case SKIPPED:
            case COMPLETED:
                _showListener.interstitialDismissed();
                break;
            case ERROR:
                removeListener();
                _showListener.interstitialShowFailed(100, "UnityAds.FinishState " + finishState.toString());
                break;
            default:
                throw new IllegalStateException(String.format("Unknown UnityAds.FinishState %s", finishState.toString()));
        }
    }

    @Override
    public void onUnityAdsNoFill() {
        // No fill before show unregisters this object, so later events for the placement no longer
        // reach it.
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemNoFill();
        }
    }

    @Override
    public void onUnityAdsReady() {
        if (_showListener == null) {
            _fetchListener.itemReady();
        }
    }

    @Override
    public void onUnityAdsShowError(UnityAds.UnityAdsError error, String message) {
        if (_showListener != null) {
            if (!_isShowFinished.compareAndSet(false, true)) {
                return;
            }

            removeListener();
            // The message reads as the error name, a colon, then Unity's message, and the code
            // comes from UnityPlugin.toSayErrorCode.
            String errorMessage = String.format("%s: %s", error.toString(), message);
            _showListener.interstitialShowFailed(UnityPlugin.toSayErrorCode(error), errorMessage);
        }
    }

    @Override
    public void onUnityAdsStart() {
        if (_showListener != null) {
            _showListener.interstitialShowStarted();
        }
    }

    public void removeListener() {
        UnityPlugin.removeListener(_lineItem.getPlacementId(), this);
    }

    @Override
    public void show(ShowListener listener) {
        _showListener = listener;

        // Unlike the other adapters, show runs on the calling thread rather than being posted.
        // When ready, it records the ordinal, reports the request and then shows. When not ready,
        // it unregisters, records a missed impression and fails with -888, naming the line item
        // and the reason UnityPlugin gives.
        if (UnityPlugin.isReady(_lineItem.getPlacementId())) {
            UnityPlugin.setOrdinal(_deps.contextReference.getAppContext());
            _showListener.interstitialShowRequested();
            UnityPlugin.show(_deps.contextReference.getActivity(), _lineItem.getPlacementId());
        } else {
            removeListener();
            UnityPlugin.setMissedImpressionOrdinal(_deps.contextReference.getAppContext());
            String errorMessage = String.format("Unity %s is not ready to show. Reason: %s", _lineItem.toString(), getNotReadyReason());
            _showListener.interstitialShowFailed(-888, errorMessage);
        }
    }

    private UnityInterstitial(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }
}
