// Stand-in for the Vungle SDK's AdConfig: play settings (none are set here) and the banner sizes.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER
    }

    public AdConfig() {
    }
}
