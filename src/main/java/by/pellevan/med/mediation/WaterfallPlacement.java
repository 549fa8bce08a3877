package by.pellevan.med.mediation;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.LineItemAdapter;

import java.util.ArrayList;

/**
 * Walks one waterfall: takes it from the config store, lets the middleware change it, and fetches
 * its line items one after another until one is ready. When none is, or the waterfall is unknown,
 * onWaterfallFailed is emitted and the placement lifecycle retries later.
 */
public class WaterfallPlacement implements LineItemAdapter.Listener {
    static final int WATERFALL_FAILED_CODE = -1;

    private final String _waterfallId;
    private final WaterfallHandler _handler;
    private final WaterfallBus _bus;
    private final Registry _registry;
    private ArrayList<LineItem> _items;
    private int _next;
    private boolean _isWalking = false;

    public WaterfallPlacement(@NonNull String waterfallId, WaterfallHandler handler, WaterfallBus bus, Registry registry) {
        _waterfallId = waterfallId;
        _handler = handler;
        _bus = bus;
        _registry = registry;
    }

    public String getWaterfallId() {
        return _waterfallId;
    }

    /**
     * Does nothing while an ad is ready or a walk is running.
     */
    public void fetch() {
        if (_isWalking || _handler.canShowAd()) {
            return;
        }
        WaterfallData data = _registry.config.getWaterfall(_waterfallId);
        if (data == null) {
            _bus.emitWaterfallFailed(_waterfallId, WATERFALL_FAILED_CODE, "Unknown waterfall " + _waterfallId);
            return;
        }
        data = _registry.waterfallMiddleware.modifyWaterfall(data);
        _items = data.copyLineItems();
        _next = 0;
        _isWalking = true;
        _bus.emitWaterfallStarted(_waterfallId);
        walk();
    }

    /**
     * Ends the walk. An ad that is already ready stays ready.
     */
    public void stopFetching() {
        _isWalking = false;
        _handler.cancelFetch();
    }

    private void walk() {
        if (_next >= _items.size()) {
            _isWalking = false;
            _bus.emitWaterfallFailed(_waterfallId, WATERFALL_FAILED_CODE, "No line item of " + _waterfallId + " is ready");
            return;
        }
        _handler.fetch(_items.get(_next++), this);
    }

    @Override
    public void onFetchFinished(LineItemAdapter adapter) {
        if (!_isWalking) {
            return;
        }
        if (adapter.isReady()) {
            _isWalking = false;
        } else {
            walk();
        }
    }
}
