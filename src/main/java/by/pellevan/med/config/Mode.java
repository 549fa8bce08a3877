/*
 * Static switches that callers consult for start logging, consent reset, server choice, test
 * country, per-network test mode, log level, waterfall ids and test device ids.
 */
package by.pellevan.med.config;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;

import java.util.Collections;

/**
 * The build's debug switches. In this build each one is off or passes its argument through.
 */
public final class Mode {
    /**
     * Private, so the class is used only through its static methods.
     */
    private Mode() {
    }

    public static boolean isStartLogEnabled() {
        return false;
    }

    public static boolean clearGdprConsentOnStart() {
        return false;
    }

    public static boolean useDevServer() {
        return false;
    }

    /**
     * Returns null, so callers must cope with no country being set.
     */
    public static String getTestCountry() {
        return null;
    }

    public static boolean isNetworkInTestMode(PluginNetwork network) {
        return false;
    }

    public static LogLevel overrideLogLevel(LogLevel logLevel) {
        return logLevel;
    }

    public static String overrideInterstitialWaterfall(String waterfallId) {
        return waterfallId;
    }

    public static String overrideRewardedWaterfall(String waterfallId) {
        return waterfallId;
    }

    /**
     * Returns an empty list rather than null, so callers can iterate without a check.
     */
    public static Iterable<String> getAdMobTestDeviceIds() {
        return Collections.emptyList();
    }
}
