/*
 * Static helpers that read an activity's display metrics. getMetrics fills a fresh object from the
 * window's default display, while getDensity reads the metrics held by the activity's resources.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The activity's display size and density.
 */
public final class Screen {
    private Screen() {
    }

    public static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Pixels per dp.
     */
    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
