/*
 * Wraps an Inneractive ad spot as an interstitial plugin. fetch works like the banner one but adds
 * a fullscreen unit controller and keeps loaded spots in a static storage shared by every instance
 * for the same line item. show runs right away on the caller's thread: it dequeues the spot,
 * checks that it is ready and that an activity exists, attaches event and video listeners, then
 * shows the ad full screen. SDK events become show listener calls: impression as show started,
 * clicks, dismissal with a later destroy, and error state as show failed.
 */
package by.pellevan.med.plugins.fyber;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMed;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

class FyberInterstitial implements InterstitialPlugin, InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, VideoContentListener {
    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FyberInterstitial(lineItem, deps);
        }
    };

    /**
     * Static storage shared by every instance, keyed by line item; it holds at most one loaded
     * spot per line item.
     */
    private static final PluginAdStorage<InneractiveAdSpot> _storage = new PluginAdStorage<>();

    private ShowListener _showListener;
    private PluginFetchListener _fetchListener;

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // A spot already stored for this line item is reported ready without a new request.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.setMediationName("SayMed");
        spot.setMediationVersion(SayMed.SDK_CANONICAL_VERSION);
        // show casts the selected controller to this fullscreen type, so the spot must carry it.
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
        spot.addUnitController(controller);
        // The request listener is set before requestAd so the result reaches this object.
        spot.setRequestListener(this);
        spot.requestAd(new InneractiveAdRequest(_lineItem.getPlacementId()));
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        _showListener.interstitialClicked();
    }

    @Override
    public void onAdDismissed(final InneractiveAdSpot inneractiveAdSpot) {
        _showListener.interstitialDismissed();
        // the spot is destroyed with a delay after dismissal
        _deps.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inneractiveAdSpot.destroy();
            }
        }, 10 * 1000); // 10 sec
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        // Display errors are sent with code 1 and the SDK error's message.
        _showListener.interstitialShowFailed(1, adDisplayError.getMessage());
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
        // The SDK impression is what marks the interstitial as started for the listener.
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
        // empty by default
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
        // empty by default
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        // A failed spot is destroyed and not stored; no-fill is kept apart from other errors,
        // which are mapped through FyberPlugin.
        inneractiveAdSpot.destroy();
        if(inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(FyberPlugin.toSayErrorCode(inneractiveErrorCode), inneractiveErrorCode.toString());
        }
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // The previous spot for this line item, if any, is destroyed, so only the newest loaded
        // one is kept.
        InneractiveAdSpot old = _storage.swapAd(_lineItem, inneractiveAdSpot);
        if(old != null) {
            old.destroy();
        }
        _fetchListener.itemReady();
    }

    @Override
    public void onCompleted() {
        // empty by default
    }

    @Override
    @Deprecated
    public void onPlayerError() {
        // empty by default
    }

    @Override
    public void onProgress(int total, int position) {
        // empty by default
    }

    @Override
    public void show(ShowListener listener) {
        _showListener = listener;
        // The spot is dequeued before any check. If it is not ready, or the activity is null, it
        // is destroyed, and the next show fails until another fetch.
        InneractiveAdSpot readySpot = _storage.dequeueAd(_lineItem);
        Activity activity = _deps.contextReference.getActivity();
        // A null spot and a spot that is not ready take the same failure path; a spot that is not
        // ready is released first.
        if(readySpot == null || !readySpot.isReady()) {
            if(readySpot != null) {
                readySpot.destroy();
            }
            _showListener.interstitialShowFailed(-888, "FyberInterstitial has no loaded ads");
            return;
        }
        if(activity == null) {
            readySpot.destroy();
            _showListener.interstitialShowFailed(-888, "FyberInterstitial activity is null");
            return;
        }
        InneractiveFullscreenUnitController unitController = (InneractiveFullscreenUnitController) readySpot.getSelectedUnitController();
        unitController.setEventsListener(this);
        // A video content controller that reports to this object is attached; its progress,
        // completion and error callbacks do nothing.
        InneractiveFullscreenVideoContentController videoContentController = new InneractiveFullscreenVideoContentController();
        videoContentController.setEventsListener(this);
        unitController.addContentController(videoContentController);
        // Show requested is reported before the SDK show call, so it comes before the impression
        // callback.
        _showListener.interstitialShowRequested();
        unitController.show(activity);
    }

    //region Constructor
    private FyberInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }
    //endregion
}
