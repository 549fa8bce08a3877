package ybad;

import android.util.Log;
import android.widget.Toast;

import com.umeng.umcrash.UMCrash;
import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.adsdk.polyutils.LogUtil;

/*
 * 在UI线程展示插屏Video广告
 */
final class ShowInterVideoTask implements Runnable {

    private final AdManager manager;

    ShowInterVideoTask(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.d(manager.tag, "showInterVideo");
        manager.refreshCurrentAgent(AdType.InterVideo);
        AdAgent agent = manager.currentAgent;
        if (agent == null) {
            UMCrash.generateCustomLog("InterVideo AdAgent is null", "InterVideo AdAgent is null");
            LogUtil.showToast(AdManager.appContext, "InterVideo AdAgent is null");
            Log.e(manager.tag, "InterVideo AdAgent is null");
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
