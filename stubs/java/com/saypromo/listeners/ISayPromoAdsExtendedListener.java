// Stand-in for the SayPromo SDK's ISayPromoAdsExtendedListener: ad events for one ad type.
package com.saypromo.listeners;

import com.saypromo.SPAdManager;

public interface ISayPromoAdsExtendedListener {
    void onSayPromoAdsReady(String placementId);
    void onSayPromoAdsClick(String placementId);
    void onSayPromoAdsStart(String placementId);
    void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String message);
    void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state);
    void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState);
}
