// Part of the Google Mobile Ads SDK stand-in: decides a load from the ad unit id and answers on
// the main looper. A well-formed id ("ca-app-pub-<digits>/<digits>") fills; any other fails
// with ERROR_CODE_INVALID_REQUEST.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

public final class StandInLoader {
    static final Handler main = new Handler(Looper.getMainLooper());
    /** How long a shown full-screen ad stays open before it closes by itself. */
    public static final long SHOW_MILLIS = 1_000L;

    private static final Pattern AD_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");

    /** Null when the id loads, else the load error. */
    public static LoadAdError check(String adUnitId, AdRequest request) {
        if (request == null || adUnitId == null || !AD_UNIT.matcher(adUnitId).matches()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id: " + adUnitId, "com.google.android.gms.ads");
        }
        return null;
    }

    public static void post(Runnable r) {
        main.post(r);
    }

    public static void postDelayed(Runnable r, long millis) {
        main.postDelayed(r, millis);
    }

    private StandInLoader() {}
}
