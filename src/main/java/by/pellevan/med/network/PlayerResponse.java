/*
 * Immutable player data read from a server reply: whether GDPR applies, the consent and its
 * timestamp, and the country. Instances come only from Builder, whose values the private
 * constructor copies once.
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.UserGdprConsent;

public class PlayerResponse {

    private final boolean _isGdprApplicable;
    private final UserGdprConsent _gdprConsent;
    private final long _gdprConsentTimestamp;
    private final String _country;

    /**
     * Null unless withCountry was given a value.
     */
    @Nullable
    public String getCountry() {
        return _country;
    }

    public UserGdprConsent getGdprConsent() {
        return _gdprConsent;
    }

    public long getGdprConsentTs() {
        return _gdprConsentTimestamp;
    }

    public boolean isGdprApplicable() {
        return _isGdprApplicable;
    }

    private PlayerResponse(Builder builder) {
        _isGdprApplicable = builder._isGdprApplicable;
        _gdprConsent = builder._gdprConsent;
        _gdprConsentTimestamp = builder._gdprConsentTimestamp;
        _country = builder._country;
    }

    /**
     * GDPR applicability must be given up front. Consent defaults to Unknown with timestamp 0, and
     * country defaults to null, until the with methods set them.
     */
    public static class Builder {
        private UserGdprConsent _gdprConsent = UserGdprConsent.Unknown;
        private long _gdprConsentTimestamp = 0;
        private String _country = null;
        private final boolean _isGdprApplicable;

        public Builder(boolean isGdprApplicable) {
            _isGdprApplicable = isGdprApplicable;
        }

        public PlayerResponse build() {
            return new PlayerResponse(this);
        }

        public Builder withCountry(String country) {
            _country = country;
            return this;
        }

        /**
         * Sets consent and timestamp together so they stay paired. Calling it again overwrites
         * both.
         */
        public Builder withGdprConsent(@NonNull UserGdprConsent gdprConsent, long ts) {
            _gdprConsent = gdprConsent;
            _gdprConsentTimestamp = ts;
            return this;
        }
    }
}
