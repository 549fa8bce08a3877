/*
 * Shows an interstitial on the calling thread. It first refreshes the manager's current agent for
 * its type, then shows that agent if it is ready. A missing agent is reported as a crash-log
 * entry, a toast and an error log. An agent that is not ready gets only a toast and a debug line.
 */
package ybad;

import android.util.Log;
import android.widget.Toast;

import com.umeng.umcrash.UMCrash;
import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.adsdk.polyutils.LogUtil;

/*
 * 在UI线程展示插屏Image广告（Video广告见子类 ShowInterVideoTask）
 */
class ShowInterImageTask implements Runnable {

    private final AdManager manager;
    private final AdType type;

    /**
     * Defaults to InterImage; the subclass passes InterVideo.
     */
    ShowInterImageTask(AdManager manager) {
        this(manager, AdType.InterImage);
    }

    ShowInterImageTask(AdManager manager, AdType type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        Log.d(manager.tag, "show" + type);
        // This must come first: currentAgent is a shared manager field read right after, holding
        // whatever the refresh left there.
        manager.refreshCurrentAgent(type);
        AdAgent agent = manager.currentAgent;
        if (agent == null) {
            String message = type + " AdAgent is null";
            UMCrash.generateCustomLog(message, message);
            LogUtil.showToast(AdManager.appContext, message);
            Log.e(manager.tag, message);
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
