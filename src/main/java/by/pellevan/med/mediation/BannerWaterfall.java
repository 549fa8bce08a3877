package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.BannerAdapter;
import by.pellevan.med.plugins.LineItemAdapter;
import by.pellevan.med.view.BannerContainer;

/**
 * Shows banners through a BannerContainer while the app wants them shown. A ready banner goes on
 * screen when show is called and none is there yet, and when the refresh interval has passed
 * (refresh, from BannerLifecycle); otherwise it waits. View work is posted to the main thread.
 */
public class BannerWaterfall extends WaterfallHandler {
    private final BannerContainer _container;
    private boolean _isVisible = false;
    /**
     * True when the next ready banner should go on screen at once.
     */
    private boolean _isDue = true;
    private BannerAdapter _shown;

    public BannerWaterfall(WaterfallBus bus, Registry registry) {
        super(AdType.Banner, bus, registry);
        _container = new BannerContainer(registry.contextReference);
        // A banner that failed to show left the screen as it was, so the next ready one goes up
        // at once instead of waiting for a refresh that no shown banner started.
        bus.addListener(0, new WaterfallBus.Listener() {
            @Override
            public void onShowFailed(LineItem lineItem, int code, String message) {
                if (isCurrentLineItem(lineItem)) {
                    _isDue = true;
                }
            }
        });
    }

    @Override
    protected LineItemAdapter createAdapter(LineItem lineItem) {
        return new BannerAdapter(lineItem, _registry, _bus);
    }

    @Override
    protected void showAdapter(LineItemAdapter adapter) {
        if (_shown != null) {
            _shown.dismiss();
        }
        _shown = (BannerAdapter) adapter;
        _shown.show(_container);
    }

    /**
     * The show is posted, so the item's ready event goes out before its show starts.
     */
    @Override
    public void onFetchFinished(LineItemAdapter adapter) {
        super.onFetchFinished(adapter);
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                showIfDue();
            }
        });
    }

    public void show(final BannerPosition position) {
        _isVisible = true;
        _registry.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _container.setPosition(position);
            }
        });
        showIfDue();
    }

    /**
     * The banner on screen is removed; the next show puts up a ready one.
     */
    public void hide() {
        _isVisible = false;
        _isDue = true;
        _registry.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _container.hide();
            }
        });
    }

    /**
     * The banner on screen has been there for the refresh interval.
     */
    public void refresh() {
        _isDue = true;
        showIfDue();
    }

    private void showIfDue() {
        if (_isVisible && _isDue && canShowAd()) {
            _isDue = false;
            show();
        }
    }
}
