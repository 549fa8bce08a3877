/*
 * Same show flow as its parent, fixed to the InterVideo ad type.
 */
package ybad;

import com.yb.adsdk.polyutils.EnumUtil.AdType;

/*
 * 在UI线程展示插屏Video广告
 */
final class ShowInterVideoTask extends ShowInterImageTask {

    ShowInterVideoTask(AdManager manager) {
        super(manager, AdType.InterVideo);
    }
}
