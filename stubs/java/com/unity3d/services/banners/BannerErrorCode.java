// Stand-in for the Unity Ads SDK's BannerErrorCode: why a banner failed to load.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    NO_FILL,
    NATIVE_ERROR
}
