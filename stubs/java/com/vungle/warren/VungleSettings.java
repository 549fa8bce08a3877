// Stand-in for the Vungle SDK's VungleSettings: SDK-wide settings given to Vungle.init; the stand-in keeps none.
package com.vungle.warren;

public final class VungleSettings {
    private VungleSettings() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder disableBannerRefresh() {
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings();
        }
    }
}
