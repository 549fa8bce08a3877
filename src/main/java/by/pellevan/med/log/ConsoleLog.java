/*
 * A static wrapper over android.util.Log with one volatile threshold. log drops messages above the
 * threshold and maps the level to e, w or i under the tag "SayMed".
 */
package by.pellevan.med.log;

import android.util.Log;

import by.pellevan.med.LogLevel;

/**
 * Static console log with one threshold, set by SayMed.init.
 */
public final class ConsoleLog {
    private static final String TAG = "SayMed";
    private static volatile LogLevel _level = LogLevel.Warning;

    private ConsoleLog() {
    }

    public static void init(LogLevel level) {
        _level = level;
    }

    public static void log(LogLevel level, String message) {
        log(level, message, null);
    }

    public static void log(LogLevel level, String message, Throwable t) {
        // Any level declared after the threshold in LogLevel is dropped; the threshold and the
        // levels before it pass.
        if (level.ordinal() > _level.ordinal()) {
            return;
        }
        switch (level) {
            case Error:
                Log.e(TAG, message, t);
                break;
            case Warning:
                Log.w(TAG, message, t);
                break;
            // Every level other than Error and Warning goes to info.
            default:
                Log.i(TAG, message, t);
                break;
        }
    }
}
