// Stand-in for the Google Mobile Ads SDK's MobileAds: start-up, which needs only a context here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    static volatile boolean initialized;

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        initialized = true;
    }

    private MobileAds() {}
}
