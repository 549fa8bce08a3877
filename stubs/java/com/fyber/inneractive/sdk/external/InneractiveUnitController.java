// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveUnitController: what a spot renders with.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    InneractiveAdSpot spot;

    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }
}
