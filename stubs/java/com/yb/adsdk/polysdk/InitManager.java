// Stand-in for the ad SDK's first-launch flag, kept in SharedPreferences so it holds once per install.
package com.yb.adsdk.polysdk;

import android.content.Context;
import android.content.SharedPreferences;

import ybad.AdManager;

public class InitManager {
    private static final String KEY = "first_blood";

    private static SharedPreferences prefs() {
        return AdManager.getContext().getSharedPreferences("yb_init", Context.MODE_PRIVATE);
    }

    public static boolean isFirstBlood() {
        return prefs().getBoolean(KEY, true);
    }

    public static void lostFirstBlood() {
        prefs().edit().putBoolean(KEY, false).apply();
    }
}
