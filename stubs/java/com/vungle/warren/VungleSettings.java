// Stand-in for the Vungle SDK's VungleSettings: SDK-wide settings given to Vungle.init.
package com.vungle.warren;

public final class VungleSettings {
    final boolean bannerRefreshDisabled;

    private VungleSettings(Builder builder) {
        bannerRefreshDisabled = builder._bannerRefreshDisabled;
    }

    public static final class Builder {
        private boolean _bannerRefreshDisabled;

        public Builder() {
        }

        public Builder disableBannerRefresh() {
            _bannerRefreshDisabled = true;
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings(this);
        }
    }
}
