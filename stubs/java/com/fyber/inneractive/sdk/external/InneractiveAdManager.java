// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveAdManager: start-up; log level and GDPR consent are taken and not kept.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    static volatile String appId;

    public static void initialize(Context context, String id) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        appId = id;
    }

    public static void setLogLevel(int level) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }

    private InneractiveAdManager() {}
}
