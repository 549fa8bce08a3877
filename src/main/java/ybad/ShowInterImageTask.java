package ybad;

import android.util.Log;
import android.widget.Toast;

import com.umeng.umcrash.UMCrash;
import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.adsdk.polyutils.LogUtil;

/*
 * 在UI线程展示插屏Image广告
 */
final class ShowInterImageTask implements Runnable {

    private final AdManager manager;

    ShowInterImageTask(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.d(manager.tag, "showInterImage");
        manager.refreshCurrentAgent(AdType.InterImage);
        AdAgent agent = manager.currentAgent;
        if (agent == null) {
            UMCrash.generateCustomLog("InterImage AdAgent is null", "InterImage AdAgent is null");
            LogUtil.showToast(AdManager.appContext, "InterImage AdAgent is null");
            Log.e(manager.tag, "InterImage AdAgent is null");
            return;
        }
        if (agent.isReady()) {
            agent.showAd();
        } else {
            Toast.makeText(AdManager.appContext, "广告未加载完成", Toast.LENGTH_SHORT).show();
            Log.d(manager.tag, "我还没有准备好");
        }
    }
}
