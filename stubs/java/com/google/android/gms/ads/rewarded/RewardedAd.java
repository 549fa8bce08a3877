// Stand-in for the Google Mobile Ads SDK's RewardedAd: loads by ad unit id; a shown ad opens,
// grants its reward and closes by itself after a short while. It draws nothing.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInLoader;

public final class RewardedAd {
    private final String _adUnitId;
    private boolean _loaded;

    public RewardedAd(Context context, String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final LoadAdError error = StandInLoader.check(_adUnitId, request);
        StandInLoader.post(new Runnable() {
            @Override
            public void run() {
                _loaded = error == null;
                if (error != null) {
                    callback.onRewardedAdFailedToLoad(error);
                } else {
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /** Each loaded ad shows once; a second show or one without an activity fails to show. */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!_loaded || activity == null) {
            final AdError error = _loaded
                    ? new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No activity", "com.google.android.gms.ads")
                    : new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, "The ad has already been shown", "com.google.android.gms.ads");
            StandInLoader.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRewardedAdFailedToShow(error);
                }
            });
            return;
        }
        _loaded = false;
        StandInLoader.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
            }
        });
        StandInLoader.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onUserEarnedReward(new RewardItem() {});
                callback.onRewardedAdClosed();
            }
        }, StandInLoader.SHOW_MILLIS);
    }
}
