/*
 * Runnable that, from any thread, posts a refresh of the manager's current agent for one ad type
 * onto the current activity's UI thread.
 */
package ybad;

import com.yb.adsdk.polyutils.EnumUtil.AdType;

/*
 * 预加载某个广告类型：在UI线程刷新当前AdAgent，未加载的AdAgent开始加载
 */
final class AdTypeLoadTask implements Runnable {

    private final AdManager manager;
    private final AdType adType;

    AdTypeLoadTask(AdManager manager, AdType adType) {
        this.manager = manager;
        this.adType = adType;
    }

    @Override
    public void run() {
        AdManager.getCurrentActivity().runOnUiThread(() -> manager.refreshCurrentAgent(adType));
    }
}
