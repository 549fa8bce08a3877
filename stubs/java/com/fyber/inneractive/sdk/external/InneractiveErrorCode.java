// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveErrorCode: why a spot request failed.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL,
    UNKNOWN_APP_ID,
    INVALID_INPUT,
    UNSUPPORTED_SPOT,
    SPOT_DISABLED
}
