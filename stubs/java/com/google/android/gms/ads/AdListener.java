// Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks the AdMob adapter overrides, as no-ops.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdClicked() {}
    public void onAdOpened() {}
    public void onAdClosed() {}
}
