// Stand-in for the Google Mobile Ads SDK's AdRequest: the error codes and builder the AdMob adapter uses.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    /** The stand-in sends no request, so the builder's settings are accepted and not kept. */
    public static class Builder {
        public Builder setRequestAgent(String agent) {
            return this;
        }

        public Builder addTestDevice(String id) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
