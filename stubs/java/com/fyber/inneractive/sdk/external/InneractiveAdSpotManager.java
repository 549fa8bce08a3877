// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveAdSpotManager: makes ad spots.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() {
        return instance;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }

    private InneractiveAdSpotManager() {}
}
