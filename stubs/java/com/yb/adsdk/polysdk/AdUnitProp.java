// Stand-in for the ad SDK's ad unit: network, keys, kind, eCPM and index.
package com.yb.adsdk.polysdk;

import android.util.Log;

import com.yb.adsdk.polyutils.EnumUtil;

public class AdUnitProp {
    public double ECPM;
    public int index;
    public EnumUtil.NetWork netWork;
    public String appKey;
    public String unitKey;
    public EnumUtil.AdType adType;

    public AdUnitProp(int ECPM, int index, EnumUtil.NetWork netWork, String appKey, String unitKey,
                      EnumUtil.AdType adType) {
        this.ECPM = ECPM;
        this.index = index;
        this.netWork = netWork;
        this.appKey = appKey;
        this.unitKey = unitKey;
        this.adType = adType;
    }

    public String dump() {
        return netWork + "|" + adType + "|" + unitKey + "|ecpm " + ECPM + "|index " + index;
    }

    public void dump(String tag) {
        Log.e(tag, dump());
    }
}
