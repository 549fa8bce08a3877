package cn.jpush.android.install;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallManager {
    private static final String PREFS_NAME = "cn.jpush.android.install";

    /**
     * When true, API 26+ asks the PackageManager whether the user lets this app install packages;
     * when false, API 24+ looks for the REQUEST_INSTALL_PACKAGES permission in the manifest.
     */
    public static boolean useRuntimePermissionCheck;

    /**
     * Keeps "contentId,timestamp,extra" under the content id, for the install started in a browser.
     */
    public static void saveWebInstallRecord(Context context, String contentId, String extra) {
        if (context == null) {
            return;
        }
        String content = contentId + "," + System.currentTimeMillis() + "," + extra;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(contentId, content).apply();
    }
}
