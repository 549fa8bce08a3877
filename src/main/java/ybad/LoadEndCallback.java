/*
 * Runnable passed along with an ad load; when it runs, it lowers the manager's load count for the
 * unit's ad type.
 */
package ybad;

import com.yb.adsdk.polysdk.AdUnitProp;

/*
 * AdAgent加载结束（成功或失败）时归还加载计数，下次刷新时可以继续加载
 */
final class LoadEndCallback implements Runnable {

    private final AdManager manager;
    private final AdUnitProp adUnitProp;

    LoadEndCallback(AdManager manager, AdUnitProp adUnitProp) {
        this.manager = manager;
        this.adUnitProp = adUnitProp;
    }

    @Override
    public void run() {
        manager.decrementLoadCount(adUnitProp.adType);
    }
}
