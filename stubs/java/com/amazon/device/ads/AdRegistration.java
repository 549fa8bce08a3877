// Stand-in for the Amazon Publisher Services (APS) SDK's AdRegistration: holds the app key bids are requested with.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    static volatile String appKey;

    private static final AdRegistration instance = new AdRegistration();

    public static AdRegistration getInstance(String key, Context context) {
        if (key == null || key.isEmpty() || context == null) {
            throw new IllegalArgumentException("APS needs an app key and a context");
        }
        appKey = key;
        return instance;
    }

    public static void enableLogging(boolean enable) {
    }

    private AdRegistration() {}
}
