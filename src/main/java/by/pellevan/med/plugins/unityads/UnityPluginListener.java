package by.pellevan.med.plugins.unityads;

import com.unity3d.ads.UnityAds;

/**
 * Unity Ads events of one placement, as UnityPlugin hands them to the adapters waiting on it.
 */
interface UnityPluginListener {
    void onUnityAdsReady();
    void onUnityAdsNoFill();
    void onUnityAdsExpired();
    void onUnityAdsFetchError(String message);
    void onUnityAdsStart();
    void onUnityAdsClick();
    void onUnityAdsFinish(UnityAds.FinishState finishState);
    void onUnityAdsShowError(UnityAds.UnityAdsError error, String message);
}
