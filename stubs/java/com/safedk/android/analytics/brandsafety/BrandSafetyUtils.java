// Stand-in for SafeDK's brand-safety hook, which watches the intents an SDK starts. No ad
// monitoring runs here: the call does nothing and the caller starts its intent as usual.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {

    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
