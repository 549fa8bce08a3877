// Stand-in for the Unity Ads SDK's IUnityAdsListener: placement and show events.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);
    void onUnityAdsStart(String placementId);
    void onUnityAdsClick(String placementId);
    void onUnityAdsFinish(String placementId, UnityAds.FinishState state);
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState);
}
