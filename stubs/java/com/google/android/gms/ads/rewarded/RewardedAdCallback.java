// Stand-in for the Google Mobile Ads SDK's RewardedAdCallback: show events, as no-ops.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {}
    public void onRewardedAdClosed() {}
    public void onUserEarnedReward(RewardItem reward) {}
    public void onRewardedAdFailedToShow(AdError error) {}
}
