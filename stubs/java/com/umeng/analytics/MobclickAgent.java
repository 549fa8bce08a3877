// Stand-in for the analytics SDK's MobclickAgent: the calls the project makes, written to the log only.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void reportError(Context context, String error) {
        Log.e(TAG, "reportError: " + error);
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "reportError: " + error, error);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent: " + eventId + " " + label);
    }
}
