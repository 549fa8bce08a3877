/*
 * Adapts either a rewarded or an interstitial plugin, chosen by the ad type, to the line-item
 * lifecycle that LineItemAdapter keeps. Both plugin listener interfaces lead into shared private
 * handlers. Each handler is posted through whileShowing, so it runs on the SDK handler and only
 * while the state is Showing. Each updates the ShowGuard before it emits the matching bus event.
 * The failure and dismiss paths also call finishShow, which ends the Showing state so later plugin
 * callbacks are dropped. The guard can also end a show through onForceDismiss or onShowError.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * Line-item adapter for an interstitial or a rewarded ad. A show is watched by a ShowGuard. The
 * events go out in the plugin's order (a reward before the dismiss), and onItemConsumed follows
 * the dismiss or the show failure, once, as the last event of the show.
 */
public final class FullscreenAdapter extends LineItemAdapter
        implements InterstitialPlugin.ShowListener, RewardedPlugin.ShowListener, ShowGuard.Listener {
    /**
     * Only Rewarded selects the rewarded plugin; any other ad type gets an interstitial.
     */
    private final AdType _adType;
    /**
     * After a successful createPlugin exactly one of these two fields is set, and fetchPlugin and
     * show choose the plugin by testing _rewarded for null.
     */
    private InterstitialPlugin _interstitial;
    private RewardedPlugin _rewarded;
    private ShowGuard _guard;

    public FullscreenAdapter(LineItem lineItem, AdType adType, Registry registry, WaterfallBus bus) {
        super(lineItem, registry, bus);
        _adType = adType;
    }

    @Override
    protected boolean createPlugin() {
        if (_adType == AdType.Rewarded) {
            _rewarded = PluginReg.createRewarded(_lineItem, _registry.pluginDeps);
            return _rewarded != null;
        }
        _interstitial = PluginReg.createInterstitial(_lineItem, _registry.pluginDeps);
        return _interstitial != null;
    }

    @Override
    protected void fetchPlugin() {
        // LineItemAdapter.fetch only reaches fetchPlugin after createPlugin returned true, so when
        // _rewarded is null _interstitial is set.
        if (_rewarded != null) {
            _rewarded.fetch(this);
        } else {
            _interstitial.fetch(this);
        }
    }

    /**
     * Creating the guard starts its show timeout before the plugin is asked to show.
     */
    public void show() {
        // The state must be Showing before the plugin is asked to show, because whileShowing drops
        // every callback that runs outside Showing.
        startShow();
        // _guard is assigned before the plugin call, so any posted callback finds it set when it
        // runs, even one the plugin reports from inside show.
        _guard = new ShowGuard(_lineItem, _registry, this);
        if (_rewarded != null) {
            _rewarded.show(this);
        } else {
            _interstitial.show(this);
        }
    }

    private void showRequested() {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                _guard.onAdShowRequested();
                _bus.emitShowRequested(_lineItem);
            }
        });
    }

    private void showStarted() {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                _guard.onAdShowStarted();
                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    private void showFailed(final int code, final String message) {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                // Once finishShow moves the state off Showing, a later onForceDismiss or
                // onShowError from the guard emits nothing more, because both check isShowing.
                _guard.dismiss();
                _bus.emitShowFailed(_lineItem, code, message);
                finishShow();
            }
        });
    }

    private void clicked() {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                // Clicks go only to the bus and leave the guard untouched.
                _bus.emitClick(_lineItem);
            }
        });
    }

    private void dismissed() {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                _guard.onAdDismissed();
                _bus.emitDismissed(_lineItem);
                // After this the state is Finished, so a second dismiss or a late click from the
                // plugin is dropped by whileShowing.
                finishShow();
            }
        });
    }

    @Override
    public void interstitialShowRequested() {
        showRequested();
    }

    @Override
    public void interstitialShowStarted() {
        showStarted();
    }

    @Override
    public void interstitialShowFailed(int code, String message) {
        showFailed(code, message);
    }

    @Override
    public void interstitialClicked() {
        clicked();
    }

    @Override
    public void interstitialDismissed() {
        dismissed();
    }

    @Override
    public void rewardedShowRequested() {
        showRequested();
    }

    @Override
    public void rewardedShowStarted() {
        showStarted();
    }

    @Override
    public void rewardedShowFailed(int code, String message) {
        showFailed(code, message);
    }

    @Override
    public void rewardedGot() {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                // A reward the plugin reports after its dismiss is dropped, because the dismiss
                // has already run finishShow.
                _guard.onAdRewarded();
                _bus.emitRewarded(_lineItem);
            }
        });
    }

    @Override
    public void rewardedClicked() {
        clicked();
    }

    @Override
    public void rewardedDismissed() {
        dismissed();
    }

    /**
     * The guard closes an ad that started but never closed; it has already logged why.
     */
    @Override
    public void onForceDismiss() {
        // This call is not posted through whileShowing. The isShowing check alone stops it from
        // ending a show a second time after the plugin already dismissed or failed.
        if (isShowing()) {
            _bus.emitDismissed(_lineItem);
            finishShow();
        }
    }

    @Override
    public void onShowError(int errorCode, String reason) {
        // Same guard as onForceDismiss: an error that comes after the show has ended is ignored.
        if (isShowing()) {
            _bus.emitShowFailed(_lineItem, errorCode, reason);
            finishShow();
        }
    }
}
