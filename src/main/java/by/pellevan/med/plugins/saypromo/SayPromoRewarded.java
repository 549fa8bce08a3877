/*
 * Wraps an SPAdManager rewarded video in the RewardedPlugin contract, in the same way as the
 * interstitial adapter. fetch and show run on the main handler with this object as the SDK
 * listener, and whether _showListener is set decides whether callbacks go to the fetch or the show
 * listener. fetch always uses the request by placement id and has no RTB path. A completed view
 * grants the reward before dismissal, and _isShowFinished limits the finish report to one per
 * instance.
 */
package by.pellevan.med.plugins.saypromo;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.saypromo.SPAdManager;
import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SayPromoRewarded
        implements RewardedPlugin, ISayPromoAdsExtendedListener
{
    /**
     * Only route to an instance, since the constructor is private; one instance serves one line
     * item.
     */
    static final Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new SayPromoRewarded(lineItem, deps);
        }
    };

    /**
     * Guards the finish report so a duplicate finish callback during a show cannot grant the
     * reward or dismiss twice.
     */
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);
    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();

                // Without an activity nothing is requested and the fetch ends as no fill.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                final String appId = SayPromoPlugin.getAppId();

                // A null app id is reported as itemFailed with code -900 instead of a request.
                if (appId != null) {
                    SPAdManager.requestRewardedVideoWithCustomEventInfo(
                            activity,
                            appId,
                            _lineItem.getPlacementId(),
                            SayPromoRewarded.this
                    );
                } else {
                    String errorMessage = String.format(
                        "SayPromo rewarded can't be fetched. Activity: %s, appId: %s",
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
        // From here on, ready, error and no-fill callbacks stop reaching the fetch listener,
        // whatever the readiness check below finds.
        _showListener = listener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                // Unlike the interstitial, both the readiness check and the show call name this
                // line item's placement id.
                boolean ready = SPAdManager.isRewardedReady(_lineItem.getPlacementId());

                if (ready && activity != null) {
                    // Fired before the SDK show call so the request is reported ahead of start,
                    // click or finish.
                    _showListener.rewardedShowRequested();
                    SPAdManager.showRewardedVideoWithCustomEventInfo(activity, _lineItem.getPlacementId());
                } else {
                    String error = String.format(
                        "SayPromo can't show ad. Is ready: %s, activity: %s",
                        ready,
                        activity
                    );
                    _showListener.rewardedShowFailed(-888, error);
                }
            }
        });

    }

    private boolean isMyPlacement(String placementId){
        return _lineItem.getPlacementId().equals(placementId);
    }

    private SayPromoRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void onSayPromoAdsReady(String appKey) {
        // Ignored once show() has stored a show listener.
        if (_showListener == null) {
            _fetchListener.itemReady();
        }
    }

    @Override
    public void onSayPromoAdsClick(String appKey) {
        if (_showListener != null) {
            _showListener.rewardedClicked();
        }
    }

    @Override
    public void onSayPromoAdsStart(String appKey) {
        _deps.log.logEvent(_lineItem,"SayPromoRewarded.onSayPromoAdsStart " + appKey);

        if (_showListener != null) {
            _showListener.rewardedShowStarted();
        }
    }

    @Override
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String appKey) {
        _deps.log.logEvent(_lineItem,"SayPromoRewarded.onSayPromoAdsError " + error + " " + appKey);

        // Errors are split by phase: before show, no fill for NO_FILL or INITIALIZE_FAILED and a
        // mapped failure for the rest; after show, always rewardedShowFailed.
        if (_fetchListener != null && _showListener == null) {
            if (error == SPAdManager.SayPromoAdsError.NO_FILL ||
                error == SPAdManager.SayPromoAdsError.INITIALIZE_FAILED
            ) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
            }
        } else if (_showListener != null) {
            _showListener.rewardedShowFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
        }
    }

    @Override
    public void onSayPromoAdsFinish(String appKey, SPAdManager.FinishState finishState) {
        _deps.log.logEvent(_lineItem,"SayPromoRewarded.onSayPromoAdsFinish " + appKey + " " + finishState);

        // A finish with no show listener leaves the flag unset and the delegate in place.
        if (_showListener == null) {
            return;
        }

        if (_isShowFinished.getAndSet(true)) {
            return;
        }

        // COMPLETED has no break, so it calls rewardedGot and then runs the SKIPPED case, calling
        // rewardedDismissed; a skipped view dismisses without a reward. ERROR fails with code 1.
        switch (finishState) {
            case COMPLETED:
                _showListener.rewardedGot();
            case SKIPPED:
                _showListener.rewardedDismissed();
                break;
            case ERROR:
                _showListener.rewardedShowFailed(1, "SPAdManager.FinishState " + finishState);
                break;
        }

        // Releases the SDK's rewarded delegate after the single reported finish.
        SPAdManager.clearRewardedDelegate();
    }

    @Override
    public void onSayPromoAdsPlacementStateChanged(
            String appKey,
            SPAdManager.PlacementState old_state,
            SPAdManager.PlacementState new_state
    ) {
        // Only a NO_FILL state for this placement during the fetch phase ends the fetch and clears
        // the delegate.
        if (isMyPlacement(appKey) && _showListener == null) {
            if (new_state == SPAdManager.PlacementState.NO_FILL) {
                _fetchListener.itemNoFill();

                SPAdManager.clearRewardedDelegate();
            }
        }
    }
}
