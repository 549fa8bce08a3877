package by.pellevan.med;

/**
 * Where SayMed.showBanner puts the banner in the current activity.
 */
public enum BannerPosition {
    Top,
    Bottom
}
