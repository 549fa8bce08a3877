// Stand-in for the ad SDK's remote config: the app key and one unit key per ad kind, "" until set.
package com.yb.adsdk.polysdk;

public class RemoteConfig {
    /** network app key */
    public static String NAK = "";
    /** unit keys: inter video, reward video, banner, splash, native, inter image */
    public static String IVK = "";
    public static String RVK = "";
    public static String BK = "";
    public static String SK = "";
    public static String NK = "";
    public static String IMK = "";
}
