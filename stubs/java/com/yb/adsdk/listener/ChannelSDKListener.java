// Stand-in for the ad SDK's per-ad-kind listener: what the stand-in agents (AdAgent) and AdManager call.
package com.yb.adsdk.listener;

public interface ChannelSDKListener {
    void onChannelLoaded();

    void onChannelLoadFailed(String message);

    void onChannelShow();

    void onChannelClose();

    void onChannelRewarded(boolean rewarded);
}
