// Stand-in for the ad SDK's LogUtil: debug log and toasts.
package com.yb.adsdk.polyutils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void showToast(Context context, String message) {
        Log.d(TAG, "toast: " + message);
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void exShowToast(Activity activity, String message) {
        showToast(activity, message);
    }
}
