// Stand-in for the Vungle SDK's Banners: banner placements (kind "banner" in the Vungle
// stand-in's placements), loaded and then handed out once as a view.
package com.vungle.warren;

public final class Banners {
    public static boolean canPlayAd(String placementId, AdConfig.AdSize size) {
        return Vungle.checkPlacement(placementId, true) == null && Vungle.isCached(placementId);
    }

    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.load(placementId, true, callback);
    }

    /** Null when the placement has no loaded banner. */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        if (Vungle.checkPlacement(placementId, true) != null || !Vungle.take(placementId)) {
            return null;
        }
        return new VungleBanner(Vungle.appContext, placementId, callback);
    }

    private Banners() {}
}
