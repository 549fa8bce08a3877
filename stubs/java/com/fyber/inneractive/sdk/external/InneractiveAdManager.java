// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveAdManager: start-up, log level and GDPR consent.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    static volatile String appId;
    private static volatile int logLevel;
    private static volatile Boolean gdprConsent;

    public static void initialize(Context context, String id) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        appId = id;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }

    private InneractiveAdManager() {}
}
