// Stand-in for the ad SDK's per-network agents: one agent per ad kind for the stand-in network
// EnumUtil.NetWork.Local. The reward video grants its reward through AdManager when it completes.
package com.yb.adsdk.polysdk;

import android.view.Gravity;

import ybad.AdManager;

public class LocalAgents {
    public static class Banner extends AdAgent {
        public Banner() {
            super(true, false, Gravity.BOTTOM);
        }

        /** A hidden banner stays hidden: the auto banner stops. */
        @Override
        public void closeAd() {
            AdTimerManager.stopAutoBanner();
            super.closeAd();
        }
    }

    public static class Splash extends AdAgent {
        public Splash() {
            super(true, true, Gravity.CENTER);
        }
    }

    public static class Native extends AdAgent {
        public Native() {
            super(false, false, Gravity.CENTER);
        }
    }

    public static class InterImage extends AdAgent {
        public InterImage() {
            super(false, true, Gravity.CENTER);
        }
    }

    public static class InterVideo extends AdAgent {
        public InterVideo() {
            super(false, true, Gravity.CENTER);
        }
    }

    public static class RewardVideo extends AdAgent {
        public RewardVideo() {
            super(false, true, Gravity.CENTER);
        }

        @Override
        protected void onComplete() {
            AdManager.getInstance().grantReward();
        }
    }
}
