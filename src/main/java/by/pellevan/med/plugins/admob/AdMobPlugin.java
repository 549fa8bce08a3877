/*
 * Holds the static AdMob pieces shared by the init, banner, interstitial and rewarded adapters.
 * pluginConfig is built when the class loads, from the network id, a fixed number and the SDK
 * version read from a classpath resource. register bundles that config with the four factories
 * into a PluginReg.Record. The ad classes call setupRequest before each load and
 * requestErrorToSayErrorCode when a load fails.
 */
package by.pellevan.med.plugins.admob;

import android.os.Bundle;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AdMobPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.AdMob,
            2020082400,
            getSdkVersion());

    /**
     * Reads the "version" property from play-services-ads.properties. If the resource is missing,
     * getResourceAsStream returns null and load throws; that and any other failure is rethrown as
     * a RuntimeException, which makes the static initialisation of pluginConfig fail. A failure to
     * close the stream is only logged.
     */
    private static String getSdkVersion() {
        InputStream is = null;
        try {
            is = AdMobPlugin.class.getClassLoader().getResourceAsStream("play-services-ads.properties");
            Properties prop = new Properties();
            prop.load(is);
            return prop.getProperty("version");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) { ConsoleLog.log(LogLevel.Error, "", e); }
            }
        }
    }

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                AdMobInit.factory,
                AdMobBanner.factory,
                AdMobInterstitial.factory,
                AdMobRewarded.factory);
    }

    /**
     * Every request gets the "SayMed" agent. In AdMob test mode each configured test device id is
     * added. When personal info may not be collected, the AdMob adapter receives an extras bundle
     * with npa set to "1", asking for non-personalized ads.
     */
    static void setupRequest(AdRequest.Builder builder, PluginDeps deps) {
        builder.setRequestAgent("SayMed");

        if (Mode.isNetworkInTestMode(PluginNetwork.AdMob)) {
            for (String id : Mode.getAdMobTestDeviceIds()) {
                builder.addTestDevice(id);
            }
        }

        if (!deps.privacy.canCollectPersonalInfo()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    /**
     * Maps load error codes: invalid request becomes -100, network error becomes 4, and every
     * other code becomes 100. NO_FILL would also become 100, but the callers handle it before
     * calling this.
     */
    static int requestErrorToSayErrorCode(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return -100;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return 4;
            default:
                return 100;
        }
    }
}
