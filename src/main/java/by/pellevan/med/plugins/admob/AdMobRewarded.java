/*
 * Adapts the Google Mobile Ads RewardedAd to the RewardedPlugin interface. Instead of subclassing
 * a listener, it uses two callback fields: one for loading and one for showing. fetch posts
 * fetchOp to the main handler, which reports ready on a storage hit; otherwise it creates a
 * RewardedAd for the placement id and loads it with _loadCallback. A successful load stores the ad
 * in the shared storage. show posts showOp, which takes the stored ad, checks that it is loaded
 * and shows it on the current activity with _showCallback. _showCallback forwards opened, reward
 * earned, closed and show-failure events to the listener saved by show.
 */
package by.pellevan.med.plugins.admob;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

final class AdMobRewarded implements RewardedPlugin {
    static final RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdMobRewarded(lineItem, deps);
        }
    };

    /**
     * Static and keyed by line item, so ads loaded through any instance are shared by all
     * instances with the same line item.
     */
    private static final PluginAdStorage<RewardedAd> _storage = new PluginAdStorage<RewardedAd>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    /**
     * Holds the ad created by fetchOp until _loadCallback stores it. It is replaced by the
     * dequeued ad when showOp runs.
     */
    private RewardedAd _rewarded;

    private PluginFetchListener _fetchListener;
    private RewardedPlugin.ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        _deps.mainHandler.post(fetchOp);
    }

    @Override
    public void show(RewardedPlugin.ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(showOp);
    }

    private AdMobRewarded(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    private final Runnable fetchOp = new Runnable() {
        @Override
        public void run() {
            // On a storage hit no new ad is created and _loadCallback is not involved.
            if (_storage.hasAd(_lineItem)) {
                _fetchListener.itemReady();
                return;
            }

            // A new RewardedAd is created for each load and is bound to the line item's placement
            // id at construction.
            _rewarded = new RewardedAd(_deps.contextReference.getAppContext(), _lineItem.getPlacementId());

            AdRequest.Builder builder = new AdRequest.Builder();
            AdMobPlugin.setupRequest(builder, _deps);
            AdRequest request = builder.build();
            _rewarded.loadAd(request, _loadCallback);
        }
    };

    private final Runnable showOp = new Runnable() {
        @Override
        public void run() {
            // No listener rebinding is needed here because the show callback is passed directly to
            // the show call. An ad that is missing or not loaded is reported as -888.
            _rewarded = _storage.dequeueAd(_lineItem);
            if (_rewarded == null || !_rewarded.isLoaded()) {
                _showListener.rewardedShowFailed(-888, String.format("AdMob ad %s is not ready yet", _lineItem.toString()));
                return;
            }

            _showListener.rewardedShowRequested();
            // Needs an activity from contextReference as well as the ad. The show callback
            // receives every later event for this display.
            SpecialsBridge.rewardedAdShow(_rewarded, _deps.contextReference.getActivity(), _showCallback);
        }
    };

    private final RewardedAdLoadCallback _loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
            final int errorCode = loadAdError.getCode();
            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(errorCode), "AdMob errorCode " + errorCode);
            }
        }

        @Override
        public void onRewardedAdLoaded() {
            // The ad is stored only after a successful load. A failed load leaves whatever was
            // stored before.
            _storage.swapAd(_lineItem, _rewarded);
            _fetchListener.itemReady();
        }
    };

    private final RewardedAdCallback _showCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdClosed");
            _showListener.rewardedDismissed();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            // The SDK's show error code is mapped by toSayShowError, for example 3 becomes -900
            // and 0 becomes 1, and the raw code goes into the message.
            _showListener.rewardedShowFailed(toSayShowError(adError.getCode()), "AdMob show errorCode " + adError.getCode());
        }

        @Override
        public void onRewardedAdOpened() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdOpened");
            _showListener.rewardedShowStarted();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onUserEarnedReward");
            // The reward is reported when the SDK says it was earned. This is a separate event
            // from rewardedDismissed, which comes from onRewardedAdClosed.
            _showListener.rewardedGot();
        }
    };

    // Show error codes 2 and 3 map to -900, all others to 1
    private static int toSayShowError(int errorCode) {
        switch (errorCode) {
            case 2:
            case 3:
                return -900;
        }
        return 1;
    }
}
