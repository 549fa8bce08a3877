// Stand-in for the ad SDK's enums: the six ad kinds AdManager counts, and the one stand-in network.
package com.yb.adsdk.polyutils;

public class EnumUtil {
    public enum AdType {
        Native, InterImage, InterVideo, RewardVideo, Banner, Splash
    }

    /** Local: the stand-in network of LocalAgents (no outside ad network here). */
    public enum NetWork {
        Local
    }
}
