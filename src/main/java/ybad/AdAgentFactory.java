/*
 * Maps an ad unit to a new agent. Only the Local network is served, with one LocalAgents class per
 * ad type. Any other network, or a type with no case below, yields null, which callers must
 * handle.
 */
package ybad;

import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polysdk.AdUnitProp;
import com.yb.adsdk.polysdk.LocalAgents;
import com.yb.adsdk.polyutils.EnumUtil;

/*
 * 按广告单元的网络和类型创建AdAgent，没有对应的AdAgent时返回null
 */
final class AdAgentFactory {

    static AdAgent create(AdUnitProp adUnitProp) {
        // The network is checked first, so a non-Local unit gets null whatever its type.
        if (adUnitProp.netWork != EnumUtil.NetWork.Local) {
            return null;
        }
        switch (adUnitProp.adType) {
            case Native:
                return new LocalAgents.Native();
            case InterImage:
                return new LocalAgents.InterImage();
            case InterVideo:
                return new LocalAgents.InterVideo();
            case RewardVideo:
                return new LocalAgents.RewardVideo();
            case Banner:
                return new LocalAgents.Banner();
            case Splash:
                return new LocalAgents.Splash();
            default:
                return null;
        }
    }
}
