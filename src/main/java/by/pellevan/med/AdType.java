/*
 * Maps three ad formats to fixed integer codes and to strings; valueOf(int) turns a code back into
 * a constant, and toMoPubString gives the string form written into LineItem's nil placeholder
 * JSON.
 */
package by.pellevan.med;

import androidx.annotation.Nullable;

public enum AdType {
    Banner(1),
    Interstitial(2),
    Rewarded(3);

    private final int _value;

    AdType(int value) { _value = value; }

    public int getValue() { return _value; }

    private static final String moPubBanner = "banner";
    private static final String moPubInterstitial = "full";
    private static final String moPubRewarded = "rewarded_video";

    public String toMoPubString() {
        switch (this) {
            case Banner:
                return moPubBanner;
            case Interstitial:
                return moPubInterstitial;
            case Rewarded:
                return moPubRewarded;
            default:
                return "unknown";
        }
    }

    @Nullable
    public static AdType valueOf(int value) {
        // Linear search over the three constants; a code with no match, such as 0 or 4, yields
        // null, which callers must check.
        for (AdType adType: AdType.values()) {
            if (adType._value == value)
                return adType;
        }
        return null;
    }
}
