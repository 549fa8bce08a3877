package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * Runs one line item through its network's plugin and turns the plugin's callbacks into bus
 * events. The plugin is created and fetched once the network's init has finished. Plugin callbacks
 * may come on any thread, so each is posted to the SDK handler first; results that come after the
 * item's fetch or show is over are dropped.
 */
public abstract class LineItemAdapter implements PluginFetchListener {
    /**
     * Called on the SDK handler when the fetch ends (ready, no fill or error) and when a ready ad
     * expires.
     */
    public interface Listener {
        void onFetchFinished(LineItemAdapter adapter);
    }

    private enum State {
        Idle,
        Fetching,
        Ready,
        Failed,
        Showing,
        Finished
    }

    protected final LineItem _lineItem;
    protected final Registry _registry;
    protected final WaterfallBus _bus;
    private Listener _listener;
    /**
     * Volatile because isReady is read on the app's thread (SayMed.hasInterstitial).
     */
    private volatile State _state = State.Idle;

    private final InitManager.InitCallable _whenInitFinished = new InitManager.InitCallable() {
        @Override
        public void call(boolean isInitialized) {
            if (_state != State.Fetching) {
                return;
            }
            if (!isInitialized) {
                fetchFailed(-900, getNetwork() + " is not initialized");
                return;
            }
            fetchPlugin();
        }
    };

    protected LineItemAdapter(LineItem lineItem, Registry registry, WaterfallBus bus) {
        _lineItem = lineItem;
        _registry = registry;
        _bus = bus;
    }

    /**
     * Creates the plugin for the line item; false when its network has none of this kind.
     */
    protected abstract boolean createPlugin();

    protected abstract void fetchPlugin();

    /**
     * The attempt is emitted before anything else, so every result follows an attempt. A network
     * with no plugin, or with no init config after the server was asked for one, fails the
     * attempt, and the waterfall walks on.
     */
    public void fetch(Listener listener) {
        _listener = listener;
        _state = State.Fetching;
        _bus.emitItemAttempt(_lineItem);

        if (!createPlugin()) {
            fetchFailed(-100, "No plugin for " + _lineItem);
            return;
        }

        PluginNetwork network = getNetwork();
        InitManager initManager = _registry.initManager;
        if (initManager.getPluginState(network) == InitManager.PluginState.Idle
                && !_registry.config.hasInitConfig(network)) {
            if (initManager.shouldQueryNewConfig(network)) {
                initManager.queryNewConfig(network);
            }
            fetchFailed(-900, "No init config for " + network);
            return;
        }
        initManager.runWhenInitFinished(network, _whenInitFinished);
    }

    /**
     * Ends a fetch in progress; its later results are dropped. A ready ad is kept.
     */
    public void cancel() {
        if (_state == State.Fetching) {
            _state = State.Finished;
            _registry.initManager.forget(getNetwork(), _whenInitFinished);
        }
    }

    public LineItem getLineItem() {
        return _lineItem;
    }

    public boolean isReady() {
        return _state == State.Ready;
    }

    private PluginNetwork getNetwork() {
        return _lineItem.getNetwork();
    }

    /**
     * The handler learns of the ready ad before the event goes out, so a listener that asks
     * whether an ad is ready gets true.
     */
    @Override
    public void itemReady() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == State.Fetching) {
                    _state = State.Ready;
                    _listener.onFetchFinished(LineItemAdapter.this);
                    _bus.emitItemReady(_lineItem);
                }
            }
        });
    }

    @Override
    public void itemNoFill() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == State.Fetching) {
                    _state = State.Failed;
                    _bus.emitItemNoFill(_lineItem);
                    _listener.onFetchFinished(LineItemAdapter.this);
                }
            }
        });
    }

    @Override
    public void itemFailed(final int code, final String message) {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == State.Fetching) {
                    fetchFailed(code, message);
                }
            }
        });
    }

    /**
     * The event goes out while the item is still the handler's ready one, so the placement sees
     * it as its own and fetches again.
     */
    @Override
    public void itemExpired() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_state == State.Ready) {
                    _state = State.Failed;
                    _bus.emitItemExpired(_lineItem);
                    _listener.onFetchFinished(LineItemAdapter.this);
                }
            }
        });
    }

    private void fetchFailed(int code, String message) {
        _state = State.Failed;
        _bus.emitItemError(_lineItem, code, message);
        _listener.onFetchFinished(this);
    }

    protected void startShow() {
        _state = State.Showing;
    }

    protected boolean isShowing() {
        return _state == State.Showing;
    }

    /**
     * Emits onItemConsumed, once: the show is over and the placement fetches the next ad.
     */
    protected void finishShow() {
        _state = State.Finished;
        _bus.emitItemConsumed(_lineItem);
    }

    /**
     * Posts a show callback to the SDK handler; it runs only while the show is in progress.
     */
    protected void whileShowing(final Runnable op) {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    op.run();
                }
            }
        });
    }
}
