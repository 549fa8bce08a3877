/*
 * Wraps an SPAdManager interstitial in the mediation InterstitialPlugin contract. fetch and show
 * run their work on the main handler and pass this object as the SDK listener, and the SDK
 * callbacks then report to whichever listener is current. Whether _showListener is set decides the
 * phase. While it is null, the ready, error and no-fill callbacks go to the fetch listener; once
 * show() has stored it, they go to the show listener instead. Calls are expected in the order
 * fetch, wait for itemReady, then show, and _isShowFinished keeps the finish report to at most one
 * per instance.
 */
package by.pellevan.med.plugins.saypromo;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.saypromo.SPAdManager;
import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.concurrent.atomic.AtomicBoolean;

final class SayPromoInterstitial
        implements InterstitialPlugin, ISayPromoAdsExtendedListener
{
    /**
     * The mediation layer builds one instance per line item through this factory; with the
     * constructor private, this is the only way to create one.
     */
    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new SayPromoInterstitial(lineItem, deps);
        }
    };

    /**
     * The first onSayPromoAdsFinish that reaches a show listener flips this to true, so a repeated
     * finish callback cannot report dismissal or failure a second time.
     */
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);
    private final LineItem _lineItem;
    private final PluginDeps _deps;
    /**
     * Stored before the posted work runs because the SDK callbacks on this object read it later,
     * possibly long after fetch has returned.
     */
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;

        // The activity lookup and the SDK request run on the main handler's thread, not on the
        // thread that called fetch.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();

                // A missing activity is reported as no fill rather than as a failure, and no SDK
                // request is made.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                final String appId = SayPromoPlugin.getAppId();

                // A null app id falls to the else branch and gives itemFailed with code -900; the
                // activity printed in that message is never null there, because of the early
                // return above.
                if (appId != null) {
                    // RTB line items load with the ad markup from getAdm, while waterfall items
                    // are requested by placement id alone.
                    if (_lineItem.isRtbLineItem()) {
                        // Only RTB requires adm
                        SPAdManager.loadInterstitial(
                                activity,
                                appId,
                                _lineItem.getPlacementId(),
                                _lineItem.getAdm(),
                                SayPromoInterstitial.this
                        );
                    } else {
                        // waterfall
                        SPAdManager.requestInterstitialWithCustomEventInfo(
                                activity,
                                appId,
                                _lineItem.getPlacementId(),
                                SayPromoInterstitial.this
                        );
                    }
                } else {
                    String errorMessage = String.format(
                        "SayPromo interstitial can't be fetched. Activity: %s, appId: %s",
                        activity,
                        appId
                    );
                    _fetchListener.itemFailed(-900, errorMessage);
                }
            }
        });
    }

    @Override
    public void show(ShowListener listener) {
        // Storing the listener first moves every later callback into the show phase, even when the
        // check below finds the ad not ready.
        _showListener = listener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                // Readiness is checked at show time by this line item's placement id, so an ad
                // that is no longer ready, or a missing activity, gives failure -888 instead of a
                // show.
                boolean ready = SPAdManager.isInterstitialReady(_lineItem.getPlacementId());

                if (ready && activity != null) {
                    // The listener hears the request before the SDK show call, so it comes ahead
                    // of any start or finish callback.
                    _showListener.interstitialShowRequested();
                    SPAdManager.showInterstitialWithCustomEventInfo(activity);
                } else {
                    String error = String.format(
                        "SayPromo can't show ad. Is ready: %s, activity: %s",
                        ready,
                        activity
                    );
                    _showListener.interstitialShowFailed(-888, error);
                }
            }
        });
    }

    /**
     * The receiver is this line item's id, so a null argument just yields false; callers pass the
     * callback's appKey here.
     */
    private boolean isMyPlacement(String placementId){
        return _lineItem.getPlacementId().equals(placementId);
    }

    private SayPromoInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void onSayPromoAdsReady(String appKey) {
        // Readiness is forwarded only during the fetch phase; after show() it is ignored.
        if (_showListener == null) {
            _fetchListener.itemReady();
        }
    }

    @Override
    public void onSayPromoAdsClick(String appKey) {
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }

    @Override
    public void onSayPromoAdsStart(String appKey) {
        _deps.log.logEvent(_lineItem,"SayPromoInterstitial.onSayPromoAdsStart " + appKey);

        if (_showListener != null) {
            _showListener.interstitialShowStarted();
        }
    }

    @Override
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String appKey) {
        _deps.log.logEvent(_lineItem,"SayPromoInterstitial.onSayPromoAdsError " + error + " " + appKey);

        // Before show, NO_FILL and INITIALIZE_FAILED count as no fill, and other errors fail with
        // the code and message mapped by SayPromoPlugin. After show, every error is a show
        // failure. With neither listener set, the error is only logged.
        if (_fetchListener != null && _showListener == null) {
            if (error == SPAdManager.SayPromoAdsError.NO_FILL ||
                error == SPAdManager.SayPromoAdsError.INITIALIZE_FAILED
            ) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
            }
        } else if (_showListener != null) {
            _showListener.interstitialShowFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
        }
    }

    @Override
    public void onSayPromoAdsFinish(String appKey, SPAdManager.FinishState finishState) {
        _deps.log.logEvent(_lineItem,"SayPromoInterstitial.onSayPromoAdsFinish " + appKey + " " + finishState);

        // A finish before show() tells no one and leaves _isShowFinished false, so a later finish
        // during the real show is still reported.
        if (_showListener == null) {
            return;
        }

        if (_isShowFinished.getAndSet(true)) {
            return;
        }

        // COMPLETED and SKIPPED are both a normal dismissal and ERROR is failure code 1; any other
        // state reports nothing but still clears the delegate below.
        switch (finishState) {
            case COMPLETED:
            case SKIPPED:
                _showListener.interstitialDismissed();
                break;
            case ERROR:
                _showListener.interstitialShowFailed(1, "SPAdManager.FinishState " + finishState);
                break;
        }

        // Runs only once, after the reported finish; a repeated finish returns early above and
        // never reaches it.
        SPAdManager.clearInterstitialDelegate();
    }

    @Override
    public void onSayPromoAdsPlacementStateChanged(
            String appKey,
            SPAdManager.PlacementState old_state,
            SPAdManager.PlacementState new_state
    ) {
        // The appKey is matched against this line item's placement id. Only a change to NO_FILL
        // during the fetch phase is acted on: it reports no fill and clears the delegate, and
        // every other transition is ignored.
        if (isMyPlacement(appKey) && _showListener == null) {
            if (new_state == SPAdManager.PlacementState.NO_FILL) {
                _fetchListener.itemNoFill();

                SPAdManager.clearInterstitialDelegate();
            }
        }
    }
}
