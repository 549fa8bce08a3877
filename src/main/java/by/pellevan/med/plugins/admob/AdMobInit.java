/*
 * Starts the Google Mobile Ads SDK as an InitPlugin. The factory builds an instance from
 * PluginDeps. Its config copies AdMobPlugin.pluginConfig but is marked as not needing
 * configuration. init, annotated RunAsync, calls MobileAds.initialize with the application context
 * and reports the outcome to the listener.
 */
package by.pellevan.med.plugins.admob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonObject;

final class AdMobInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new AdMobInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private static InitPluginConfig createConfig(PluginDeps deps) {
        InitPluginConfig.Builder builder = new InitPluginConfig.Builder(AdMobPlugin.pluginConfig);
        builder.needsConfiguration(false);
        return builder.build();
    }

    /**
     * Returns true only when the app manifest's meta-data holds a non-empty APPLICATION_ID entry.
     * It returns false when there is no meta-data bundle, the key is missing or empty, or the
     * package is not found.
     */
    private static boolean manifestContainsSdkKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                String sdkKey = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
                return (!TextUtils.isEmpty(sdkKey));
            }
        } catch(PackageManager.NameNotFoundException e) {
            /* Do nothing */
        }
        return false;
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @RunAsync
    @Override
    public void init(JsonObject config, Listener listener) {
        try {
            MobileAds.initialize(_deps.contextReference.getAppContext());
            // onInitialized is called as soon as initialize returns, without waiting for any SDK
            // completion callback.
            listener.onInitialized();
        } catch (Exception e) {
            // Any exception thrown by initialize is reported as error code 2 with an empty message
            // and the exception attached.
            listener.onError(2, "", e);
        }
    }

    private AdMobInit(PluginDeps deps) {
        _deps = deps;
        _config = AdMobInit.createConfig(deps);
    }
}
