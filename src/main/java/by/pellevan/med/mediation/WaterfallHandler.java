package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.LineItemAdapter;

/**
 * Holds the line-item adapters of one placement: the one being fetched, the ready one and the one
 * shown last. Everything but canShowAd runs on the SDK handler.
 */
public abstract class WaterfallHandler implements LineItemAdapter.Listener {
    /**
     * The plugins' code for "nothing ready to show".
     */
    static final int NOT_READY_CODE = -888;

    protected final WaterfallBus _bus;
    protected final Registry _registry;
    private final AdType _adType;
    private LineItemAdapter _fetching;
    /**
     * Volatile because canShowAd is also called on the app's thread.
     */
    private volatile LineItemAdapter _ready;
    private LineItemAdapter _shown;
    private LineItemAdapter.Listener _walkListener;

    protected WaterfallHandler(AdType adType, WaterfallBus bus, Registry registry) {
        _adType = adType;
        _bus = bus;
        _registry = registry;
    }

    protected abstract LineItemAdapter createAdapter(LineItem lineItem);

    protected abstract void showAdapter(LineItemAdapter adapter);

    public AdType getAdType() {
        return _adType;
    }

    public boolean canShowAd() {
        LineItemAdapter ready = _ready;
        return ready != null && ready.isReady();
    }

    /**
     * Bus events for other items (another placement's, or an item this handler let go) are not
     * this placement's.
     */
    public boolean isCurrentLineItem(LineItem lineItem) {
        return holds(_fetching, lineItem) || holds(_ready, lineItem) || holds(_shown, lineItem);
    }

    private static boolean holds(LineItemAdapter adapter, LineItem lineItem) {
        return adapter != null && adapter.getLineItem() == lineItem;
    }

    /**
     * Starts the adapter for one line item of the walk; walkListener hears how its fetch ends.
     */
    void fetch(LineItem lineItem, LineItemAdapter.Listener walkListener) {
        _walkListener = walkListener;
        _fetching = createAdapter(lineItem);
        _fetching.fetch(this);
    }

    void cancelFetch() {
        if (_fetching != null) {
            _fetching.cancel();
            _fetching = null;
        }
    }

    @Override
    public void onFetchFinished(LineItemAdapter adapter) {
        if (adapter == _fetching) {
            _fetching = null;
            if (adapter.isReady()) {
                _ready = adapter;
            }
            _walkListener.onFetchFinished(adapter);
        } else if (adapter == _ready && !adapter.isReady()) {
            // The ready ad expired.
            _ready = null;
        }
    }

    /**
     * With nothing ready, the show fails for the nil line item of this ad type.
     */
    public void show() {
        LineItemAdapter ready = _ready;
        if (ready == null || !ready.isReady()) {
            _bus.emitShowFailed(LineItem.nil(_adType), NOT_READY_CODE, "No " + _adType + " is ready");
            return;
        }
        _ready = null;
        _shown = ready;
        showAdapter(ready);
    }
}
