// Stand-in for the ad SDK's splash ad unit (AdManager.loadFirstSplash).
package com.yb.adsdk.polysdk;

import com.yb.adsdk.polyutils.EnumUtil;

public class AdUnitPropS extends AdUnitProp {
    public AdUnitPropS(int ECPM, int index, EnumUtil.NetWork netWork, String appKey, String unitKey,
                       EnumUtil.AdType adType) {
        super(ECPM, index, netWork, appKey, unitKey, adType);
    }
}
