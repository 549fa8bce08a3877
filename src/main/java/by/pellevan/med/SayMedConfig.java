/*
 * Immutable SDK settings assembled by the nested Builder. The builder starts from an app id and
 * defaults, each with-method normalises and stores one value, and build copies everything into
 * final fields, so later builder calls leave an already built config unchanged. getWaterfalls
 * collects the non-null ad unit ids of the formats that were set.
 */
package by.pellevan.med;

import androidx.annotation.Nullable;

import by.pellevan.med.config.Mode;

import java.util.ArrayList;
import java.util.List;

public final class SayMedConfig {
    private final String _appId;

    public String getAppId() {
        return _appId;
    }

    private final LogLevel _logLevel;

    public LogLevel getLogLevel() {
        return _logLevel;
    }

    private final int _bannerRefreshIntervalMillis;

    public int getBannerRefreshIntervalMillis() {
        return _bannerRefreshIntervalMillis;
    }

    private final String _deviceId;

    @Nullable public String getDeviceId() {
        return _deviceId;
    }

    private final String _bannerId;
    @Nullable public String getBannerId() {
        return _bannerId;
    }

    private final String _interstitialId;
    @Nullable public String getInterstitialId() {
        return _interstitialId;
    }

    private final String _rewardedId;
    @Nullable public String getRewardedId() {
        return _rewardedId;
    }

    private final String _appVersion;
    @Nullable public String getAppVersion() {
        return _appVersion;
    }

    /**
     * Returns a new list on each call, in banner, interstitial, rewarded order; with no ids set it
     * is empty.
     */
    public List<String> getWaterfalls() {
        ArrayList<String> result = new ArrayList<>();
        if (null != _bannerId)
            result.add(_bannerId);
        if (null != _interstitialId)
            result.add(_interstitialId);
        if (null != _rewardedId)
            result.add(_rewardedId);
        return result;
    }

    private SayMedConfig(Builder b) {
        _appId = b._appId;
        _bannerId = b._bannerId;
        _logLevel = b._logLevel;
        _interstitialId = b._interstitialId;
        _rewardedId = b._rewardedId;
        _bannerRefreshIntervalMillis = b._bannerRefreshIntervalMillis;
        _deviceId = b._deviceId;
        _appVersion = b._appVersion;
    }

    public static class Builder {
        private final String _appId;
        private String _bannerId;
        /**
         * Defaults: Warning logging, a 60,000 ms (one minute) banner refresh, and null device id
         * and app version.
         */
        private LogLevel _logLevel = LogLevel.Warning;
        private String _interstitialId;
        private String _rewardedId;
        private int _bannerRefreshIntervalMillis = 60_000;
        private String _deviceId = null;
        private String _appVersion = null;

        public Builder(String appId) {
            _appId = appId;
        }

        /**
         * Turns "" into null so an empty id is treated as unset and left out of getWaterfalls.
         */
        private static String nullIfEmpty(String id) {
            return id == null || id.isEmpty() ? null : id;
        }

        public Builder withBannerId(String bannerId) {
            _bannerId = nullIfEmpty(bannerId);
            return this;
        }

        public Builder withLogLevel(LogLevel logLevel) {
            // Stores whatever Mode.overrideLogLevel returns for the given level, so the result may
            // differ from the argument.
            _logLevel = Mode.overrideLogLevel(logLevel);
            return this;
        }

        public Builder withInterstitialId(String interstitialId) {
            // Empty input becomes null before Mode's override sees it; the banner id, by contrast,
            // is stored without passing through Mode.
            _interstitialId = Mode.overrideInterstitialWaterfall(nullIfEmpty(interstitialId));
            return this;
        }

        public Builder withRewardedId(String rewardedId) {
            _rewardedId = Mode.overrideRewardedWaterfall(nullIfEmpty(rewardedId));
            return this;
        }

        public Builder withBannerRefreshIntevalMillis(int bannerRefreshIntervalMillis) {
            _bannerRefreshIntervalMillis = bannerRefreshIntervalMillis;
            return this;
        }

        public Builder withDeviceId(@Nullable String deviceId) {
            // Unlike the ad unit ids, an empty string is kept as is here rather than turned into
            // null.
            _deviceId = deviceId;
            return this;
        }

        public Builder withAppVersion(@Nullable String appVersion) {
            _appVersion = appVersion;
            return this;
        }

        public SayMedConfig build() {
            return new SayMedConfig(this);
        }
    }
}
