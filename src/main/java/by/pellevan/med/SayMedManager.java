/*
 * Central singleton of the ad-mediation SDK. It holds the app context and a weak activity
 * reference, owns the shared Registry, the waterfall bus with its reporters, and the banner,
 * interstitial and rewarded placement lifecycles. Every state-dependent public call goes through a
 * state object. States move strictly forward from None through config fetching and waterfall
 * fetching to Started, driven by the asynchronous results of the server facade. Calls that arrive
 * too early are parked under the state they must wait for, then replayed in call order against
 * whichever handler is current once that state is entered.
 */
package by.pellevan.med;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.BannerLifecycle;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.InterstitialLifecycle;
import by.pellevan.med.common.PlacementLifecycle;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RewardedLifecycle;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ClientRtbReporter;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.JsonReporter;
import by.pellevan.med.log.LineItemReporter;
import by.pellevan.med.log.LogExtension;
import by.pellevan.med.log.Session;
import by.pellevan.med.log.WaterfallReporter;
import by.pellevan.med.mediation.BannerWaterfall;
import by.pellevan.med.mediation.InterstitialWaterfall;
import by.pellevan.med.mediation.RewardedWaterfall;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.ConnectionType;
import by.pellevan.med.network.PlayerRequest;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.privacy.Device;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.view.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The constructor is private, so getInstance is the only way to reach it, and all callers share
 * one state machine, delay table and set of placements.
 */
final class SayMedManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static SayMedManager _instance;

    /**
     * Set only by NoneState.init; it stays null before init, which is why getAppKey and
     * getAppVersion check it for null.
     */
    private SayMedConfig _sdkConfig;
    private volatile Context _appContext;
    /**
     * Weak, so the long-lived singleton does not keep an activity alive. It is replaced on every
     * init call, even one that a later state rejects.
     */
    private volatile WeakReference<Activity> _activity;
    /**
     * Passed into the Registry so other components can reach the current activity and application
     * context without holding the activity strongly.
     */
    private final ContextReference _contextReference = new ContextReference() {
        @Override
        @Nullable
        public Activity getActivity() {
            // Reads the volatile field once, so the null check and get() act on the same reference
            // even if init swaps it concurrently.
            WeakReference<Activity> reference = _activity;
            return reference == null ? null : reference.get();
        }
        @Override
        public Context getAppContext() {
            return _appContext;
        }
        @Override
        public WeakReference<Activity> getWeakActivity() {
            return _activity;
        }
    };

    /**
     * Supplies the app key and per-request device and player data to the Registry's components; it
     * reads manager state live each time it is called.
     */
    private final RequestDataSource _clientData = new RequestDataSource() {
        @Override
        public String getAppKey() {
            return _sdkConfig == null ? null : _sdkConfig.getAppId();
        }

        @Override
        public PlayerRequest getPlayer() {
            Privacy privacy = _registry.privacy;
            Activity activity = _contextReference.getActivity();
            Context applicationContext = _contextReference.getAppContext();
            Locale locale = Locale.getDefault();

            // Screen stays null when no live activity is reachable, for example after the weak
            // reference has been cleared.
            PlayerRequest.Screen screen = null;
            if (activity != null) {
                DisplayMetrics metrics = Screen.getMetrics(activity);
                screen = new PlayerRequest.Screen(
                        metrics.widthPixels,
                        metrics.heightPixels,
                        metrics.xdpi,
                        metrics.ydpi
                );
            }

            // Falls back to version code 0 when the package lookup fails; the exception is logged
            // and the request is still built.
            int appVersionCode = 0;
            try {
                appVersionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                _registry.serverLog.logException(e, "RequestDataSource.getPlayer");
            }

            // The locale is sent as language and country joined by an underscore, e.g. "en_US".
            return new PlayerRequest(
                    privacy.getIdfa(),
                    privacy.getIdfv(),
                    privacy.getCurrentGdprConsent(),
                    privacy.getCurrentGdprConsentTimestamp(),
                    getAppVersion(applicationContext),
                    appVersionCode,
                    Device.getOsVersion(),
                    Device.getDeviceModel(),
                    Session.getSessionId(),
                    locale.getLanguage() + "_" + locale.getCountry(),
                    screen,
                    ConnectionType.getCurrentConnection(applicationContext),
                    Device.getType(applicationContext)
            );
        }
    };

    /**
     * Each shared Runnable re-dispatches through _stateHandler when it runs, so a replay from the
     * delay table reaches the state current at that moment, not the one that parked it. The same
     * instance is queued once per parked call.
     */
    private final Runnable _startOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.start();
        }
    };

    private final Runnable _fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchBanner();
        }
    };

    private final Runnable _fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchInterstitial();
        }
    };

    private final Runnable _fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchRewarded();
        }
    };

    private final Runnable _grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.grantGdprConsent();
        }
    };

    private final Runnable _revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.revokeGdprConsent();
        }
    };

    /**
     * Parked calls, keyed by the state whose entry replays them, kept in call order with
     * duplicates. Two fetchBanner calls before Started therefore replay as two fetches. An entry
     * is removed when drained, so each parked op runs once.
     */
    private final HashMap<State, ArrayList<Runnable>> _delays = new HashMap<>();
    /**
     * Drain buffer used by become, so ops released by a nested become run after the ones already
     * draining instead of inside them.
     */
    private final ArrayList<Runnable> _opQueue = new ArrayList<>();

    /**
     * Starts as NoneState; volatile because public calls read it to dispatch.
     */
    private volatile StateHandler _stateHandler = new NoneState();
    private final LogExtension _logExtension = new LogExtension();
    /**
     * Field initializers run in textual order, so _contextReference and _clientData already exist
     * here; moving this line above them would hand the Registry nulls.
     */
    private final Registry _registry = new Registry(_contextReference, _clientData);
    private final WaterfallBus _waterfallBus;
    private final InterstitialWaterfall _interstitialHandler;
    private final RewardedWaterfall _rewardedHandler;
    private final BannerWaterfall _bannersHandler;
    private final JsonReporter _jsonReporter;
    private final LineItemReporter _lineItemReporter;
    private final WaterfallReporter _waterfallReporter;
    private final ClientRtbReporter _clientRtbReporter;
    private final BannerLifecycle _bannerLifecycle;
    private final InterstitialLifecycle _interstitialLifecycle;
    private final RewardedLifecycle _rewardedLifecycle;

    /**
     * Construction order matters: the bus needs the registry's handler and server log, the three
     * reporters share _jsonReporter, and each lifecycle wraps its waterfall. Bus listeners are
     * installed before NoneState is entered.
     */
    private SayMedManager() {
        _waterfallBus = new WaterfallBus(_registry.handler, _registry.serverLog);
        _interstitialHandler = new InterstitialWaterfall(_waterfallBus, _registry);
        _rewardedHandler = new RewardedWaterfall(_waterfallBus, _registry);
        _bannersHandler = new BannerWaterfall(_waterfallBus, _registry);
        _jsonReporter = new JsonReporter(_registry);
        _lineItemReporter = new LineItemReporter(_jsonReporter, _registry);
        _waterfallReporter = new WaterfallReporter(_jsonReporter, _registry);
        _clientRtbReporter = new ClientRtbReporter(_jsonReporter, _registry);
        _bannerLifecycle = new BannerLifecycle(_bannersHandler, _registry);
        _interstitialLifecycle = new InterstitialLifecycle(_interstitialHandler, _registry);
        _rewardedLifecycle = new RewardedLifecycle(_rewardedHandler, _registry);

        installWaterfallBus();

        _stateHandler.enter();
    }

    /**
     * Switches state: exits the old handler, enters the new one, then replays the ops parked for
     * the new state against it.
     */
    private void become(StateHandler stateHandler) {
        // Logged before the validity check, so a rejected transition still appears in the server
        // log.
        if (Mode.isStartLogEnabled()) {
            _registry.serverLog.logEvent("SayMed sdk becomes " + stateHandler.getState().toString());
        }

        State newState = stateHandler.getState();
        State oldState = _stateHandler.getState();

        // Only a step to the next state is allowed, except FetchingConfigOrCache -> Configured
        if ((newState.compareTo(oldState) == 1)
                || ((oldState == State.FetchingConfigOrCache)
                && (newState == State.Configured))) {
            // Enum compareTo gives the ordinal difference, so only the next state passes.
            // FetchingConfig(2) to Configured(3) is allowed, FetchingConfigOrCache(1) to
            // Configured(3) passes only through the exception, and Configured(3) to Started(5)
            // throws.
            _stateHandler.exit();
            _stateHandler = stateHandler;
            _stateHandler.enter();
            // An enter method must not switch state synchronously; any asynchronous callback
            // started in enter must fire after enter returns, or this throws.
            if (_stateHandler != stateHandler) {
                throw new IllegalStateException("Can't change state right on enter");
            }
        } else {
            // Backward, repeated or skipping transitions all throw; becoming Started twice is one
            // such case.
            throw new IllegalStateException(
                    String.format("Can't become %s from %s", newState.toString(), oldState.toString())
            );
        }

        // Ops are drained only after the new handler is installed and entered, so their
        // re-dispatch reaches the new state. The entry is removed first so it cannot replay twice.
        ArrayList<Runnable> opsList = _delays.get(newState);
        _delays.remove(newState);

        if ((opsList != null) && !opsList.isEmpty()) {
            // An empty queue marks the outermost become, which copies and runs the ops. The index
            // loop re-reads size(), so ops appended by a nested become during a run are also
            // executed. For example, entering Configured runs _startOp, whose
            // ConfiguredState.start calls become(FetchingWaterfall) from inside this loop.
            if (_opQueue.isEmpty()) {
                _opQueue.addAll(opsList);

                for (int opId = 0; opId < _opQueue.size(); ++opId) {
                    _opQueue.get(opId).run();
                }

                // Cleared only after every op has run, including those appended while draining.
                _opQueue.clear();
            } else {
                // A nested become only appends; the outer loop runs these after the current op
                // returns, which keeps overall call order.
                _opQueue.addAll(opsList);
            }
        }
    }

    /**
     * Returns true to block a show. Both fullscreen placements are checked, not only the requested
     * one, so an interstitial request made while a rewarded ad shows is refused.
     */
    private boolean checkAlreadyShowing(PlacementLifecycle placement) {
        for (PlacementLifecycle<?> fullscreenPlacement : getFullscreenPlacements()) {
            if (fullscreenPlacement.isShowing()) {
                String error = String.format(Locale.ENGLISH,
                        "Client tries to show `%s` while showing of `%s` is in progress. Last show was called %d ms ago. Ignoring it. Please, check code for button double clicks.",
                        placement.getAdType().toString(),
                        fullscreenPlacement.getAdType().toString(),
                        fullscreenPlacement.getMsSinceLastShow());
                // Logged with error code 1000, including how many milliseconds ago the busy
                // placement's show was called.
                _registry.serverLog.logError(1000, error);
                // The requested placement gets a show-failed event only when it is not the one
                // already showing. A repeat request for the same placement is dropped silently, so
                // that placement's listeners do not see a failure during its own show.
                if (placement != fullscreenPlacement) {
                    placement.fireShowFailed(error);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Used for rejected init and start calls; rejected show calls go to the server log through
     * logInvalidState instead.
     */
    private static void consoleLogInvalidState(String method, State state) {
        ConsoleLog.log(
                LogLevel.Warning,
                String.format(
                        "Can't call method '%s' in %s state",
                        method,
                        state.toString()
                )
        );
    }

    /**
     * None is refused because become only moves forward, so ops parked for None could never
     * replay.
     */
    private void delayTo(State state, Runnable op) {
        if (state == State.None) {
            throw new IllegalStateException("Delayed state can't be none");
        }
        ArrayList<Runnable> opsList = _delays.get(state);
        if (opsList == null) {
            opsList = new ArrayList<>();
            _delays.put(state, opsList);
        }
        opsList.add(op);
    }

    /**
     * A version set in the SDK config takes precedence over the package versionName; returns null
     * after logging if the package lookup fails.
     */
    private String getAppVersion(Context context) {
        if ((_sdkConfig != null) && (_sdkConfig.getAppVersion() != null)) {
            return _sdkConfig.getAppVersion();
        }

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            _registry.serverLog.logException(e, "SayMedManager.getAppVersion");
            return null;
        }
    }

    /**
     * Returns interstitial then rewarded. Banners are excluded, so a visible banner never blocks a
     * fullscreen show.
     */
    private List<PlacementLifecycle<?>> getFullscreenPlacements() {
        return Arrays.asList(
                _interstitialLifecycle,
                _rewardedLifecycle
        );
    }

    /**
     * The first call constructs the manager, which installs the bus listeners and enters
     * NoneState.
     */
    static SayMedManager getInstance() {
        if (_instance == null) {
            synchronized (SayMedManager.class) {
                if (_instance == null) {
                    _instance = new SayMedManager();
                }
            }
        }

        return _instance;
    }

    /**
     * All five sinks subscribe with the same first argument 0. Because the constructor calls this
     * before any state exists, every waterfall event reaches them.
     */
    private void installWaterfallBus() {
        _waterfallBus.addListener(0, _lineItemReporter);
        _waterfallBus.addListener(0, _waterfallReporter);
        _waterfallBus.addListener(0, _clientRtbReporter);
        _waterfallBus.addListener(0, _logExtension);
        _waterfallBus.addListener(0, _registry.serverLog);
    }

    /**
     * True while either fullscreen placement reports it is showing.
     */
    private boolean isShowingAd() {
        for (PlacementLifecycle<?> fullscreenPlacement : getFullscreenPlacements()) {
            if (fullscreenPlacement.isShowing()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports rejected calls to the server log with error code -900.
     */
    private void logInvalidState(String method, State state) {
        _registry.serverLog.logError(-900,
                String.format(
                        "Can't call method '%s' in %s state",
                        method,
                        state.toString()
                )
        );
    }

    /**
     * Listeners go straight to the lifecycle in any state, including before init.
     */
    void addBannerListener(BannerListener listener) {
        _bannerLifecycle.addListener(listener);
    }

    void addInterstitialListener(InterstitialListener listener) {
        _interstitialLifecycle.addListener(listener);
    }

    void addLogPlugin(LogPlugin logPlugin) {
        _logExtension.addLogPlugin(logPlugin);
    }

    void addRewardedListener(RewardedListener listener) {
        _rewardedLifecycle.addListener(listener);
    }

    /**
     * The None and pre-start states always answer false; only Started consults the placements.
     */
    boolean canShowInterstitial() {
        return _stateHandler.canShowInterstitial();
    }

    boolean canShowRewarded() {
        return _stateHandler.canShowRewarded();
    }

    /**
     * Before Started these fetch calls are parked and replayed on entry to Started.
     */
    void fetchBanner() {
        _stateHandler.fetchBanner();
    }

    void fetchInterstitial() {
        _stateHandler.fetchInterstitial();
    }

    void fetchRewarded() {
        _stateHandler.fetchRewarded();
    }

    /**
     * In Started the callback gets the list immediately; earlier, the call is parked until
     * Started.
     */
    void getAdNetworksList(final NetworkListCallback callback) {
        _stateHandler.getAdNetworksList(callback);
    }

    /**
     * Reads privacy directly, whatever the current state.
     */
    UserGdprConsent getCurrentGdprConsent() {
        return _registry.privacy.getCurrentGdprConsent();
    }

    Registry getRegistry() {
        return _registry;
    }

    /**
     * Before init this is parked until FetchingConfigOrCache, by which point privacy.init has run.
     */
    void grantGdprConsent() {
        _stateHandler.grantGdprConsent();
    }

    /**
     * Banner show and hide skip the state machine and go directly to the banner waterfall.
     */
    void hideBanner() {
        _bannersHandler.hide();
    }

    /**
     * The activity reference is updated before delegating, even when the current state rejects
     * init.
     */
    void init(SayMedConfig sdkConfig, Activity activity) {
        _activity = new WeakReference<>(activity);
        _stateHandler.init(sdkConfig, activity);
    }

    Boolean isGdprApplicable() {
        return _registry.privacy.isGdprApplicable();
    }

    /**
     * The event is logged first, then forwarded to the shared activity lifecycle.
     */
    void onPause() {
        _registry.serverLog.logEvent("suspendEvent");
        _registry.lifecycle.onPause();
    }

    void onResume() {
        _registry.serverLog.logEvent("resumeEvent");
        _registry.lifecycle.onResume();
    }

    void revokeGdprConsent() {
        _stateHandler.revokeGdprConsent();
    }

    void showBanner(BannerPosition position) {
        _bannersHandler.show(position);
    }

    /**
     * Outside Started this fails at once with a show-failed event instead of being parked.
     */
    void showInterstitial() {
        _stateHandler.showInterstitial();
    }

    void showRewarded() {
        _stateHandler.showRewarded();
    }

    /**
     * The handler's start runs first, or is parked until Configured. initManager.start is called
     * on every call, whatever the state.
     */
    void start() {
        _stateHandler.start();
        _registry.initManager.start();
    }

    /**
     * Acts on the interstitial lifecycle directly, with no state check.
     */
    void stopInterstitialFetching() {
        _interstitialLifecycle.stopFetching();
    }

    /**
     * Declaration order is the transition order: become compares ordinals, so inserting or
     * reordering constants changes which transitions are allowed.
     */
    private enum State {
        None,
        FetchingConfigOrCache,
        FetchingConfig,
        Configured,
        FetchingWaterfall,
        Started
    }

    /**
     * Receives every state-dependent public call; become calls enter and exit around each switch.
     */
    private interface StateHandler {
        boolean canShowInterstitial();
        boolean canShowRewarded();
        void fetchBanner();
        void fetchInterstitial();
        void fetchRewarded();
        void getAdNetworksList(NetworkListCallback callback);
        void init(SayMedConfig sdkConfig, Activity activity);
        void grantGdprConsent();
        void revokeGdprConsent();
        State getState();
        void enter();
        void exit();
        void showInterstitial();
        void showRewarded();
        void start();
    }

    /**
     * State before init. It parks fetches, start and GDPR changes, and it is the only state that
     * accepts init.
     */
    private class NoneState implements StateHandler {
        @Override
        public boolean canShowInterstitial() { return false; }
        @Override
        public boolean canShowRewarded() { return false; }
        @Override
        public void fetchBanner() {
            delayTo(State.Started, _fetchBannerOp);
        }
        @Override
        public void fetchInterstitial() {
            delayTo(State.Started, _fetchInterstitialOp);
        }
        @Override
        public void fetchRewarded() {
            delayTo(State.Started, _fetchRewardedOp);
        }
        @Override
        public void getAdNetworksList(final NetworkListCallback callback) {
            // Wraps the callback in a new Runnable that re-dispatches once Started is reached.
            delayTo(State.Started, new Runnable() {
                @Override
                public void run() {
                    _stateHandler.getAdNetworksList(callback);
                }
            });
        }
        @Override
        public void init(SayMedConfig sdkConfig, Activity activity) {
            // Keeps the application context rather than the activity, so the singleton holds no
            // strong reference to the activity.
            _sdkConfig = sdkConfig;
            _appContext = activity.getApplicationContext();
            // A placement is installed only when its id is set in the config.
            if (_sdkConfig.getInterstitialId() != null) {
                _interstitialLifecycle.install(_sdkConfig.getInterstitialId(), _waterfallBus);
            }
            if (_sdkConfig.getRewardedId() != null) {
                _rewardedLifecycle.install(_sdkConfig.getRewardedId(), _waterfallBus);
            }
            if (_sdkConfig.getBannerId() != null) {
                _bannerLifecycle.install(_sdkConfig.getBannerId(), _waterfallBus);
            }
            // Registry parts are initialized before the transition, because
            // FetchingConfigOrCache.enter immediately asks the server for configs.
            _registry.waterfallMiddleware.init(_waterfallBus);
            _registry.connectivity.init(_appContext);
            _registry.config.init(_appContext, sdkConfig);
            _registry.privacy.init(sdkConfig);
            _registry.server.init();
            _registry.initManager.init();
            _registry.rtbManager.init(_waterfallBus);
            _registry.serverLog.init();
            _jsonReporter.init();
            // Each pause flushes the JSON reporter and the server log.
            _registry.lifecycle.addListener(new PluginActLifecycle.Listener() {
                @Override
                public void onResume(Activity activity) {
                }

                @Override
                public void onPause(Activity activity) {
                    _jsonReporter.flush();
                    _registry.serverLog.flush();
                }
            });
            // The final step. Entering FetchingConfigOrCache also replays the GDPR changes parked
            // while in None.
            become(new FetchingConfigOrCacheState());
        }
        @Override
        public void grantGdprConsent() {
            // Privacy is not initialized before init, so the change is parked and replayed right
            // after init.
            delayTo(State.FetchingConfigOrCache, _grantGdprConsentOp);
        }
        @Override
        public void revokeGdprConsent() {
            delayTo(State.FetchingConfigOrCache, _revokeGdprConsentOp);
        }
        @Override
        public State getState() {
            return State.None;
        }
        @Override
        public void enter() {
        }
        @Override
        public void exit() {
        }
        @Override
        public void showInterstitial() {
            logInvalidState("showInterstitial", getState());
            // The show fails at once rather than being parked.
            _interstitialLifecycle.fireShowFailed(
                    String.format(
                            "Failed to show interstitial in %s state",
                            getState().toString()));
        }
        @Override
        public void showRewarded() {
            logInvalidState("showRewarded", getState());
            _rewardedLifecycle.fireShowFailed(
                    String.format(
                            "Failed to show rewarded in %s state",
                            getState().toString()));
        }
        @Override
        public void start() {
            // Parked until Configured, where ConfiguredState.start advances to FetchingWaterfall.
            delayTo(State.Configured, _startOp);
        }
    }

    /**
     * Shared behaviour from init until Started: fetches are parked, GDPR changes apply directly,
     * and shows fail.
     */
    private abstract class NotStartedState implements StateHandler {
        @Override
        public boolean canShowInterstitial() { return false; }
        @Override
        public boolean canShowRewarded() { return false; }
        @Override
        public void fetchBanner() {
            delayTo(State.Started, _fetchBannerOp);
        }
        @Override
        public void fetchInterstitial() {
            delayTo(State.Started, _fetchInterstitialOp);
        }
        @Override
        public void fetchRewarded() {
            delayTo(State.Started, _fetchRewardedOp);
        }
        @Override
        public void getAdNetworksList(final NetworkListCallback callback) {
            delayTo(State.Started, new Runnable() {
                @Override
                public void run() {
                    _stateHandler.getAdNetworksList(callback);
                }
            });
        }
        @Override
        public void init(SayMedConfig sdkConfig, Activity activity) {
            // A second init is only warned about on the console; the stored config stays
            // unchanged.
            consoleLogInvalidState("init", getState());
        }
        @Override
        public void grantGdprConsent() {
            // Privacy was initialized in NoneState.init, so the change applies immediately.
            _registry.privacy.grantGdprConsent();
        }
        @Override
        public void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }
        @Override
        public void enter() {
        }
        @Override
        public void exit() {
        }
        @Override
        public void showInterstitial() {
            logInvalidState("showInterstitial", getState());
            _interstitialLifecycle.fireShowFailed(
                    String.format(
                            "Failed to show interstitial in %s state",
                            getState().toString()));
        }
        @Override
        public void showRewarded() {
            logInvalidState("showRewarded", getState());
            _rewardedLifecycle.fireShowFailed(
                    String.format(
                            "Failed to show rewarded in %s state",
                            getState().toString()));
        }
        @Override
        public void start() {
            // While configs are still loading, start is parked until Configured; ConfiguredState
            // and AfterConfiguredState override this.
            delayTo(State.Configured, _startOp);
        }
    }

    /**
     * First state after init; it loads the initial configs.
     */
    private class FetchingConfigOrCacheState extends NotStartedState {
        @Override
        public void enter() {
            _registry.server.fetchInitialConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public Result<Void> map(ServerFacade.FetchResult item) {
                            // A Cache result leads to FetchingConfig to load server configs. Any
                            // other result goes straight to Configured, the one skip become
                            // allows.
                            if (item == ServerFacade.FetchResult.Cache) {
                                become(new FetchingConfigState());
                            } else {
                                become(new ConfiguredState());
                            }

                            return result();
                        }
                    });
        }
        @Override
        public void exit() {
        }
        @Override
        public State getState() {
            return State.FetchingConfigOrCache;
        }
    }

    /**
     * Loads server configs after a cached start; any result moves on to Configured.
     */
    private class FetchingConfigState extends NotStartedState {
        @Override
        public void enter() {
            _registry.server.fetchServerConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public Result<Void> map(ServerFacade.FetchResult item) {
                            become(new ConfiguredState());
                            return result();
                        }
                    });
        }
        @Override
        public void exit() {
        }
        @Override
        public State getState() {
            return State.FetchingConfig;
        }
    }

    /**
     * Waits for start, either a direct call or the parked _startOp replayed on entry.
     */
    private class ConfiguredState extends NotStartedState {
        @Override
        public void enter() {
        }
        @Override
        public void exit() {
        }
        @Override
        public State getState() {
            return State.Configured;
        }
        @Override
        public void start() {
            // When start came earlier, this runs from the drained _startOp inside become's loop.
            become(new FetchingWaterfall());
        }
    }

    /**
     * Once start has been handled, any further start call is only warned about on the console.
     */
    private abstract class AfterConfiguredState extends NotStartedState {
        @Override
        public void start() {
            consoleLogInvalidState("start", getState());
        }
    }

    private class FetchingWaterfall extends AfterConfiguredState {
        @Override
        public void enter() {
            // The waterfall request waits for the RTB hello; Started follows whatever fetch result
            // arrives.
            _registry.rtbManager.runAfterRtbHello(new Runnable() {
                @Override
                public void run() {
                    _registry.server.fetchWaterfalls(_sdkConfig)
                            .then(new Mapping<ServerFacade.FetchResult, Void>() {
                                @Override
                                public Result<Void> map(ServerFacade.FetchResult item) {
                                    // Entering Started replays every parked fetch and
                                    // getAdNetworksList call.
                                    become(new StartedState());
                                    return result();
                                }
                            });
                }
            });
        }

        @Override
        public void exit() {
        }

        @Override
        public State getState() {
            return State.FetchingWaterfall;
        }
    }

    /**
     * Final state: fetches, shows and queries run directly.
     */
    private class StartedState implements StateHandler {
        @Override
        public boolean canShowInterstitial() {
            // Returns false while any fullscreen ad is showing, however ready the interstitial is.
            for (PlacementLifecycle<?> fullscreenPlacement : getFullscreenPlacements()) {
                if (fullscreenPlacement.isShowing()) {
                    return false;
                }
            }

            return _interstitialLifecycle.canShowAd();
        }
        @Override
        public boolean canShowRewarded() {
            for (PlacementLifecycle<?> fullscreenPlacement : getFullscreenPlacements()) {
                if (fullscreenPlacement.isShowing()) {
                    return false;
                }
            }

            return _rewardedLifecycle.canShowAd();
        }
        @Override
        public void fetchBanner() {
            _bannerLifecycle.fetch();
        }
        @Override
        public void fetchInterstitial() {
            _interstitialLifecycle.fetch();
        }
        @Override
        public void fetchRewarded() {
            _rewardedLifecycle.fetch();
        }
        @Override
        public void getAdNetworksList(NetworkListCallback callback) {
            // The callback is invoked synchronously on the calling thread.
            callback.onSayMedPluginConfigs(PluginReg.getAdNetworksList());
        }
        @Override
        public void init(SayMedConfig sdkConfig, Activity activity) {
            consoleLogInvalidState("init", getState());
        }
        @Override
        public void grantGdprConsent() {
            _registry.privacy.grantGdprConsent();
        }
        @Override
        public void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }
        @Override
        public State getState() {
            return State.Started;
        }
        @Override
        public void enter() {
        }
        @Override
        public void exit() {
        }
        @Override
        public void showInterstitial() {
            // The show proceeds only when neither fullscreen placement is already showing.
            if (!checkAlreadyShowing(_interstitialLifecycle)) {
                _interstitialLifecycle.show();
            }
        }
        @Override
        public void showRewarded() {
            if (!checkAlreadyShowing(_rewardedLifecycle)) {
                _rewardedLifecycle.show();
            }
        }
        @Override
        public void start() {
            // A second start after Started is only warned about on the console.
            consoleLogInvalidState("start", getState());
        }
    }
}
