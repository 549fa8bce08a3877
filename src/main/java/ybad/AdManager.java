/*
 * Coordinates ad units grouped by ad type. init stores the application context and ids, and
 * buildAdUnitList or loadAdUnitsFromConfig turns key strings into an AdUnitProp list. initAds
 * turns that list into sorted AdAgent lists in agentsByType through createAgent. The load, show,
 * close and is-ready calls then look agents up by type, mostly running on currentActivity's UI
 * thread, and attach the listener registered for that type. refreshCurrentAgent picks the shared
 * currentAgent and starts background loads, capped per type by loadingCounts. currentActivity must
 * be set, by initAds or setCurrentActivity, before any show or close call, because those
 * dereference it.
 */
package ybad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.umcrash.UMCrash;
import com.yb.adsdk.listener.ChannelSDKListener;
import com.yb.adsdk.polysdk.AdAgent;
import com.yb.adsdk.polysdk.AdTimerManager;
import com.yb.adsdk.polysdk.AdUnitProp;
import com.yb.adsdk.polysdk.AdUnitPropS;
import com.yb.adsdk.polysdk.InitManager;
import com.yb.adsdk.polysdk.RemoteConfig;
import com.yb.adsdk.polyutils.EnumUtil;
import com.yb.adsdk.polyutils.EnumUtil.AdType;
import com.yb.adsdk.polyutils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/*
* 广告管理
* */
public class AdManager {
    /**
     * Log tag for most messages here, also used inside some error texts.
     */
    String tag = "PolyManager";
    //保存ad对象
    AdAgent currentAgent;
    /**
     * 应用context
     */
    static Context appContext;
    /**
     * Id passed to init; it is only stored here.
     */
    public String appId;
    private FrameLayout.LayoutParams infoFlowParams;
    /**
     * Fallback unit list used by reloadAds and parseAdUnitList; init and buildAdUnitList each
     * replace it with a new list.
     */
    private List<AdUnitProp> adUnitList;
    
    // 实现活动状态追踪
    private static Activity currentActivity;
    /**
     * When non-null, getCurrentActivity returns this and overwrites currentActivity with it.
     */
    private static Activity unityActivity;

    public boolean debugMode = false;
    private boolean enabled = true;
    /**
     * Becomes true only when initAds finishes without an exception, and is never reset here.
     */
    private boolean initDone = false;
    public String channel = "default";
    private Activity activity;
    private FrameLayout adContainer;

    /*
    广告容器
     */
    private EnumMap<AdType, List<AdAgent>> agentsByType = new EnumMap<>(AdType.class);
    /**
     * Filled by setListener; an agent gets its type's entry just before it loads or shows, and
     * grantReward reads the RewardVideo entry.
     */
    private EnumMap<AdType, ChannelSDKListener> listenersByType = new EnumMap<>(AdType.class);
    // 加载计数器数组（对应每种广告类型）
    private int[] loadingCounts = new int[6];
    /**
     * loadingCounts has one slot per AdType ordinal, 0 to 5, and refreshCurrentAgent starts a new
     * load for a type only while that slot is below this cap of 2.
     */
    private final int maxLoadingCount = 2;  // 每种广告同时加载的上限
    /*
    单例
     */
    private static AdManager instance;
    // 广告管理实现单例
    public AdManager() {
    }

    /**
     * Creates the shared instance lazily on first call; the synchronized keyword stops two threads
     * from each creating one.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * unityActivity takes priority, so a value given to setCurrentActivity lasts only until the
     * next call here while unityActivity is set.
     */
    public static Activity getCurrentActivity() {
        if (unityActivity != null && currentActivity != unityActivity) {
            currentActivity = unityActivity; // 强制同步
        }
        return currentActivity;
    }

    public static Activity getUnityActivity() {
        return unityActivity;
    }

    public static void setCurrentActivity(Activity act) {
        currentActivity = act;
    }

    /**
     * Needs setInfoFlowParams first; with no params it only logs. It loads the Native ad with
     * those layout params rather than calling show.
     */
    public void showInfoFlowAd() {
        FrameLayout.LayoutParams config = this.infoFlowParams;
        if (config == null) {
            Log.e("NativeAdagent", "infoFlowConfig is null");
        } else {
            this.loadAdWithParams(AdType.Native, config);
        }
    }

    public void showNativeAd() {
        this.showAdByType(AdType.Native);
    }

    public FrameLayout getAdContainer() {
        return adContainer;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInitDone() {
        return initDone;
    }

    /**
     * Clears the first-launch flag so this branch runs only once.
     */
    public void registerIfFirstLaunch() {
        if (InitManager.isFirstBlood()) {
            InitManager.lostFirstBlood();
            Log.d("MainActivity", "register!!");
        }
    }

    public void loadInterImage() {
        logDebug("loadInterImage");
        refreshCurrentAgent(AdType.InterImage);
    }

    public void showInterImage() {
        // Posts the show task to the UI thread; currentActivity must be non-null here.
        currentActivity.runOnUiThread(new ShowInterImageTask(this));
    }

    /**
     * Refreshing first may start loads as a side effect; the answer comes from whichever agent
     * refreshCurrentAgent chose.
     */
    public boolean isInterImageReady() {
        refreshCurrentAgent(AdType.InterImage);
        if (this.currentAgent == null) {
            Log.e("AdAgent", "isInterImageReady currAdAgent is null");
            return false;
        } else {
            this.logDebug("isInterImageReady:" + this.currentAgent.isReady());
            return this.currentAgent.isReady();
        }
    }

    /**
     * Agents are walked in their sorted order. The first ready one becomes currentAgent. Each
     * agent that is neither ready nor loading gets loadAd while the type's count is under
     * maxLoadingCount. If none is ready, the first agent becomes current anyway. Example: [A
     * loading, B idle, C idle] with count 0 gives B.loadAd (count 1), C.loadAd (count 2), and then
     * A as current.
     */
    final void refreshCurrentAgent(AdType adType) {
        List<AdAgent> adAgents = agentsByType.get(adType);
        // 空列表处理
        if (adAgents == null || adAgents.size() == 0) {
            String error_message = adType + " mManagerList is empty";
            Log.e(tag, error_message);
            UMCrash.generateCustomLog(error_message, error_message);
            LogUtil.showToast(appContext, error_message);

            // Callers test for null, so an empty or missing list makes their ready checks return
            // false.
            currentAgent = null;
            return;
        }

        boolean readyFound = false;

        // 遍历广告单元
        for (AdAgent adAgent : adAgents) {
            logDebug("refreshCurrAgent next:" + adAgent.dump());
            if (adAgent.isReady()) {
                // 处理可用广告
                if (!readyFound) {
                    readyFound = true;
                    logDebug("settingComplete:" + adAgent.mAdUnitProp.dump());
                    setCurrentAgent(adAgent);
                }
            } else if (!adAgent.isLoading() && (!adAgent.isReady() || !adAgent.isCached())) {
                // 触发加载
                if (loadingCounts[adType.ordinal()] < maxLoadingCount) {
                    // Each load started here adds one to this type's count, so later refreshes
                    // stop starting loads once two are counted.
                    logDebug("refreshCurrAgent adagent load:" + adAgent.mAdUnitProp.dump());
                    adAgent.loadAd();
                    incrementLoadCount(adType); // 增加计数器
                }
            }
        }

        // 无可用广告时设置默认
        if (!readyFound) {
            // Keeps currentAgent non-null when nothing is ready, so callers report not-ready
            // instead of null.
            setCurrentAgent(adAgents.get(0));
        }
    }

    public void loadInterVideo() {
        logDebug("loadInterVideo");
        refreshCurrentAgent(AdType.InterVideo);
    }

    public void showInterVideo() {
        // Posts the show task to the UI thread; currentActivity must be non-null.
        currentActivity.runOnUiThread(new ShowInterVideoTask(this));
    }

    public boolean isInterVideoReady() {
        refreshCurrentAgent(AdType.InterVideo);
        if (this.currentAgent == null) {
            Log.e("AdAgent", "isInterVideoReady currAdAgent is null");
            return false;
        } else {
            this.logDebug("isInterVideoReady:" + this.currentAgent.isReady());
            return this.currentAgent.isReady();
        }
    }

    public void loadRewardVideo() {
        logDebug("loadRewardVideo");
        refreshCurrentAgent(AdType.RewardVideo);
    }

    public void showRewardVideo() {
        // Refreshes on the UI thread, then shows only if the chosen agent is ready; otherwise it
        // shows a toast.
        currentActivity.runOnUiThread(() ->
        {
            logDebug("showRewardVideo");
            refreshCurrentAgent(AdType.RewardVideo);
            if (currentAgent == null) {
                UMCrash.generateCustomLog("Reward AdAgent is null", "Reward AdAgent is null");
                LogUtil.showToast(appContext, "Reward AdAgent is null");
                Log.e(tag, "Reward AdAgent is null");
                return;
            }
            if (currentAgent.isReady()) {
                currentAgent.showAd();
            } else {
                Toast.makeText(appContext, "广告未加载完成", Toast.LENGTH_SHORT).show();
                logDebug("我还没有准备好");
            }
        });
    }

    public void grantReward() {
        // Tells the RewardVideo listener that the reward was earned; if no listener was
        // registered, it only logs.
        ChannelSDKListener listener = listenersByType.get(AdType.RewardVideo);
        if (listener != null) {
            LogUtil.d("开始获取奖励");
            listener.onChannelRewarded(true);
        } else {
            LogUtil.d("获取失败,listener为空");
        }
    }

    public boolean isRewardVideoReady() {
        refreshCurrentAgent(AdType.RewardVideo);
        if (this.currentAgent == null) {
            Log.e("AdAgent", "isRewardVideoReady currAdAgent is null");
            return false;
        } else {
            this.logDebug("isRewardVideoReady:" + this.currentAgent.isReady());
            return this.currentAgent.isReady();
        }
    }

    public void showBanner() {
        //开启banner
        AdTimerManager.startAutoBanner();
        // Starts the auto banner timer, then loads the first Banner agent.
        loadAdByType(AdType.Banner);
    }

    public void hideBanner() {
        // Closes only the first agent in the Banner list.
        this.closeAdByType(AdType.Banner);
    }

    public void showSplash() {
        // Loads, rather than shows, the first Splash agent.
        loadAdByType(AdType.Splash);
    }

    public boolean isNativeAdReady() {
        refreshCurrentAgent(AdType.Native);
        if (this.currentAgent == null) {
            Log.e("AdAgent", "isNativeAdIsReady currAdAgent is null");
            return false;
        } else {
            logDebug("isNativeAdIsReady:" + this.currentAgent.isReady());
            return this.currentAgent.isReady();
        }
    }

    public FrameLayout.LayoutParams getInfoFlowParams() {
        return infoFlowParams;
    }

    public static void setUnityActivity(Activity activity) {
        unityActivity = activity;
    }

    public void incrementLoadCount(AdType type) {
        // No bounds check; the slot is chosen by the type's ordinal.
        loadingCounts[type.ordinal()]++;
    }

    public void decrementLoadCount(AdType type) {
        // Called by loadNextAgent when no agent could be started, releasing the slot.
        loadingCounts[type.ordinal()]--;
    }

    // 从指定位置起加载下一个可加载的广告
    private void loadNextAgent(int idx, AdType adType) {
        // Scans from idx and starts the first agent that is neither loading nor both ready and
        // cached. That agent keeps the count slot. If none qualifies, the count drops by one.
        // Example: idx 1 over [A, B loading, C idle] gives C.loadAd and leaves the count
        // unchanged.
        logDebug("AdAgent.loadNextVideo:" + idx + "|" + adType);
        List<AdAgent> adAgents = agentsByType.get(adType);
        if (adAgents == null || adAgents.size() == 0) {
            return;
        }
        for (; idx < adAgents.size(); idx++) {
            AdAgent adAgent = adAgents.get(idx);
            // 详细状态日志
            logDebug("isLoading:" + adAgent.isLoading() + " isReady:" + adAgent.isReady() + " isCached:" + adAgent.isCached());
            if (!adAgent.isLoading() && (!adAgent.isReady() || !adAgent.isCached())) {
                adAgent.loadAd();
                return;
            }
        }
        decrementLoadCount(adType); // 回退计数器
    }

    public void setAdContainer(FrameLayout layout) {
        adContainer = layout;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init(Context context, String keaId, String channel) {
        // Stores the application context rather than the given one, and starts a new empty unit
        // list.
        appContext = context.getApplicationContext();
        this.appId = keaId;
        this.channel = channel;
        adUnitList = new ArrayList<>();
    }

    public void loadAdUnitsFromConfig(String networkName) {
        // An empty NAK is taken to mean the remote config is not loaded yet, so nothing is built.
        if (RemoteConfig.NAK.isEmpty()) {
            Log.e("PolyManager", "RemoteConfig not init");
            return;
        }
        buildAdUnitList(networkName, RemoteConfig.NAK, RemoteConfig.IVK, RemoteConfig.RVK, RemoteConfig.BK,
                RemoteConfig.SK, RemoteConfig.NK, RemoteConfig.IMK);
    }

    /**
     * Adds one unit, with index 1, for each non-empty key, in the order InterVideo, RewardVideo,
     * Banner, Splash, Native, InterImage. A null key throws on equals, and a netWorkName that is
     * not an EnumUtil.NetWork constant makes valueOf throw IllegalArgumentException.
     */
    public void buildAdUnitList(String netWorkName, String adInfoKey, String interVideoKey, String rewardVideoKey,
                                String bannerKey, String splashKey, String nativeKey, String interImageKey) {
        adUnitList = new ArrayList<>();
        if (!interVideoKey.equals("")) {
            AdUnitProp interVideoProp = new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, interVideoKey, AdType.InterVideo);
            adUnitList.add(interVideoProp);
        }
        if (!rewardVideoKey.equals("")) {
            AdUnitProp rewardVideoProp = new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, rewardVideoKey, AdType.RewardVideo);
            adUnitList.add(rewardVideoProp);
        }
        if (!bannerKey.equals("")) {
            AdUnitProp bannerProp = new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, bannerKey, AdType.Banner);
            adUnitList.add(bannerProp);
        }
        if (!splashKey.equals("")) {
            AdUnitProp splashProp = new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, splashKey, AdType.Splash);
            adUnitList.add(splashProp);
        }
        if (!nativeKey.equals("")) {
            AdUnitProp nativeProp = new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, nativeKey,
                    AdType.Native);
            adUnitList.add(nativeProp);
        }
        if (!interImageKey.equals("")) {
            adUnitList.add(new AdUnitProp(1, 0, EnumUtil.NetWork.valueOf(netWorkName), adInfoKey, interImageKey, AdType.InterImage));
        }
    }

    public void loadAdByType(AdType type) {
        loadAdWithParams(type, null);
    }

    /*
        从json里面初始化广告
         */
    public void initAdsFromJson(Activity activity, String adUnitJson) {
        // Builds agents from the unit list that parseAdUnitList returns for this string.
        initAds(activity, parseAdUnitList(adUnitJson));
    }

    private List<AdUnitProp> parseAdUnitList(String adUnitListStr) {
        try {
            List<AdUnitProp> adUnitProps = new ArrayList<>();
            //如果adUnitList解析异常，使用本地缓存的数据
            if (adUnitProps.size() == 0) {
                adUnitProps = adUnitList;
                MobclickAgent.reportError(AdManager.getContext(),
                        "parseJson failed , is null !!!!!|" + adUnitListStr);
            }
            return adUnitProps;
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(AdManager.getContext(),
                    "parseJson failed, error !!!!!|" + adUnitListStr);
            return adUnitList;
        }
    }

    private void logDebug(String message) {
        Log.d(tag, message);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * 关闭某个广告类型
     *
     * @param adType
     */
    public void closeAdByType(AdType adType) {
        // Posts to the UI thread; currentActivity must be non-null.
        currentActivity.runOnUiThread(() -> closeAdInternal(adType));
    }

    /**
     * 展示某个广告类型
     *
     * @param adType
     */
    public void showAdByType(AdType adType) {
        currentActivity.runOnUiThread(() -> showAdInternal(adType));
    }

    /**
     * 关闭某个广告类型
     *
     * @param adType
     */
    private void closeAdInternal(AdType adType) {
        // Only the first agent of the type is closed.
        List<AdAgent> list = agentsByType.get(adType);
        if (list != null && list.size() > 0) {
            logDebug("close " + adType);
            list.get(0).closeAd();
        } else {
            Log.e(tag, adType + " List is null");
        }
    }

    /**
     * 展示某个广告类型
     *
     * @param adType
     */
    private void showAdInternal(AdType adType) {

        // Always uses the first agent in sorted order, not the one refreshCurrentAgent chose, and
        // attaches the type's listener before showing.
        List<AdAgent> list = agentsByType.get(adType);
        if (list != null && list.size() > 0) {
            logDebug("show " + adType);
            AdAgent adagent = list.get(0);
            adagent.setChannelSDKListener(listenersByType.get(adType));
            adagent.showAd();
        } else {
            Log.e(tag, adType + " List is null");
        }
    }

    public void preloadAds(final AdType adType) {
        // Runs the load task on a new thread on each call, with no pooling.
        new Thread(new AdTypeLoadTask(this, adType)).start();
    }

    private void loadNextAgentAsync(int idx, AdType adType) {
        // Runs loadNextAgent on the UI thread, so it does not run at the same time as the other
        // UI-thread calls here.
        currentActivity.runOnUiThread(() -> loadNextAgent(idx, adType));
    }

    private void setCurrentAgent(AdAgent adAgent) {
        // Also rebinds the listener for the agent's own type, so callbacks reach whatever
        // setListener last registered.
        logDebug("setCurrAdAgent:" + adAgent.mAdUnitProp.index + "|" + adAgent.mAdUnitProp.adType);
        currentAgent = adAgent;
        currentAgent.setChannelSDKListener(listenersByType.get(adAgent.mAdUnitProp.adType));
    }

    public void reloadAds(Activity mainActivity) {
        // Rebuilds every agent from the stored unit list; the old agents are dropped along with
        // the old map.
        initAds(mainActivity, adUnitList);
    }

    /**
     * 初始化广告并排序，每次调用都会重新创建
     *
     * @param mainActivity
     * @param adUnitItems
     */
    public void initAds(Activity mainActivity, List<AdUnitProp> adUnitItems) {
        // currentActivity is set first because createAgent and agent.init read it. Any exception
        // is reported to analytics, and initDone then keeps its earlier value.
        try {
            //避免出现context为null的问题
            currentActivity = mainActivity;
            agentsByType = new EnumMap<>(AdType.class);
            for (int i = 0; i < adUnitItems.size(); ++i) {
                AdUnitProp adUnitProp = adUnitItems.get(i);
                List<AdAgent> agents = agentsByType.get(adUnitProp.adType);
                if (agents == null) {
                    agents = new ArrayList<>();
                    // The list is stored before creation is attempted, so a type whose agents all
                    // fail still maps to an empty list.
                    agentsByType.put(adUnitProp.adType, agents);
                }
                AdAgent adAgent = createAgent(adUnitProp);
                if (adAgent != null) {
                    adAgent.init(currentActivity);
                    agents.add(adAgent);
                }
            }

            /**对agents进行排序处理*/
            for (Map.Entry<AdType, List<AdAgent>> entry : agentsByType.entrySet()) {
                // Sorts each list by AdAgent's own comparison, which decides the first agent used
                // by show, load and close.
                Collections.sort(entry.getValue());
            }
            initDone = true;
        } catch (Exception e) {
            //统计异常
            MobclickAgent.reportError(AdManager.getContext(), e);
        }
    }

    /*
    创建AdAgent
     */
    private AdAgent createAgent(AdUnitProp adUnitProp) {
        // The factory may return null for an unsupported unit; then the props are dumped and
        // nothing is created.
        AdAgent adAgent = AdAgentFactory.create(adUnitProp);
        if (adAgent == null) {
            Log.e(tag, "AdAgent is null");
            adUnitProp.dump(tag);
            return null;
        }
        adAgent.index = adUnitProp.index;
        adAgent.TAG = adAgent.getClass().getName() + adUnitProp.index;
        adAgent.mAdUnitProp = adUnitProp;
        adAgent.setAdsActivity(currentActivity);
        adAgent.setUnityActivity(unityActivity);
        adAgent.mContext = currentActivity;
        adAgent.ECPM = adUnitProp.ECPM;
        if (adAgent.ECPM <= 0) {
            // With no positive ECPM, calECPM gets a random value in [0, 1).
            adAgent.calECPM = Math.random();
        }
        adAgent.onLoadEnd = new LoadEndCallback(this, adUnitProp);
        return adAgent;
    }

    public void loadAdWithParams(AdType adType, FrameLayout.LayoutParams params) {
        // With no activity the request is dropped without logging.
        if (currentActivity == null) return;
        currentActivity.runOnUiThread(() -> loadAdInternal(adType, params));
    }

    /*
    加载广告方法
     */
    private void loadAdInternal(AdType adType, FrameLayout.LayoutParams params) {
        // Uses the first agent and attaches the type's listener before loading; non-null params
        // select the layout-aware loadAd overload.
        List<AdAgent> list = agentsByType.get(adType);
        if (list != null && list.size() > 0) {
            logDebug("load " + adType);
            AdAgent adagent = list.get(0);
            adagent.setChannelSDKListener(listenersByType.get(adType));
            if (params != null) {
                adagent.loadAd(params);
            } else {
                adagent.loadAd();
            }
        } else {
            Log.e(tag, adType + " List is null");
        }
    }

    /**
     * adagent保留接口
     *
     * @param unitProp
     * @param polyListener
     */
    public void loadFirstSplash(AdUnitPropS unitProp, ChannelSDKListener polyListener) {
        // The agent built here is not added to agentsByType and gets polyListener directly;
        // polyListener must be non-null because of the toString call.
        AdAgent adagent = createAgent(unitProp);
        if (adagent == null) {
            Log.e("AdAgent","loadFirstSplash error");
            return;
        }
        Log.d("AdAgent",polyListener.toString());
        adagent.init(currentActivity);
        adagent.setChannelSDKListener(polyListener);
        adagent.firstLoadAd();
    }

    // 设置Native广告配置
    public void setInfoFlowParams(FrameLayout.LayoutParams params) {
        // Read later by showInfoFlowAd.
        this.infoFlowParams = params;
    }

    // 显示Native广告（自定义大小）
    public void showNativeAdWithSize(int widthDp, int heightDp) {
        // The ad is centred, and its size is converted from dp to pixels; for example, 300 by 250
        // dp at density 2.0 becomes 600 by 500 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        params.width = dpToPx(widthDp);
        params.height = dpToPx(heightDp);
        loadAdWithParams(AdType.Native, params);
    }

    // 关闭Native广告
    public void closeNativeAd() {
        closeAdByType(AdType.Native);
    }

    // 设置回调监听
    public void setListener(ChannelSDKListener listener, AdType adType) {
        // Replaces any earlier listener for the type; it takes effect the next time an agent of
        // that type loads, shows or becomes current.
        listenersByType.put(adType, listener);
    }

    // dp转px工具
    private int dpToPx(float dps) {
        // Uses the system display density and rounds to the nearest pixel; for example, 10.5 dp at
        // density 1.5 gives 16 px.
        return Math.round(dps * Resources.getSystem().getDisplayMetrics().density);
    }
}
