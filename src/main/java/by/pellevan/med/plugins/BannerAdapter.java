package by.pellevan.med.plugins;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.view.AdViewContainer;

/**
 * Line-item adapter for a banner. Once the banner is on screen the item is consumed, so the next
 * banner is fetched while this one shows; its dismiss is emitted when the container removes it.
 */
public final class BannerAdapter extends LineItemAdapter implements BannerPlugin.ShowListener {
    private BannerPlugin _plugin;
    private boolean _isOnScreen = false;

    public BannerAdapter(LineItem lineItem, Registry registry, WaterfallBus bus) {
        super(lineItem, registry, bus);
    }

    @Override
    protected boolean createPlugin() {
        _plugin = PluginReg.createBanner(_lineItem, _registry.pluginDeps);
        return _plugin != null;
    }

    @Override
    protected void fetchPlugin() {
        _plugin.fetch(this);
    }

    /**
     * The plugin gets a container that hands its view on to the given one and reports when the
     * view is removed.
     */
    public void show(final AdViewContainer container) {
        startShow();
        _bus.emitShowRequested(_lineItem);
        _plugin.show(new AdViewContainer() {
            @Override
            public void showAd(View view, @NonNull Params params, @Nullable final AdViewCallback callback) {
                container.showAd(view, params, new AdViewCallback() {
                    @Override
                    public void onShown(View shown) {
                        if (callback != null) {
                            callback.onShown(shown);
                        }
                    }

                    @Override
                    public void destroy() {
                        if (callback != null) {
                            callback.destroy();
                        }
                        removed();
                    }
                });
            }
        }, this);
    }

    @Override
    public void bannerShown(int width, int height) {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                _isOnScreen = true;
                _bus.emitShowStarted(_lineItem);
                finishShow();
            }
        });
    }

    @Override
    public void bannerShowFailed(final int code, final String message) {
        whileShowing(new Runnable() {
            @Override
            public void run() {
                _bus.emitShowFailed(_lineItem, code, message);
                finishShow();
            }
        });
    }

    @Override
    public void bannerClicked() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isOnScreen) {
                    _bus.emitClick(_lineItem);
                }
            }
        });
    }

    /**
     * Emits the dismiss of a banner that is on screen, once. A replaced banner's dismiss is
     * emitted before the next banner's show is requested, as reports keep times by line item.
     */
    public void dismiss() {
        if (_isOnScreen) {
            _isOnScreen = false;
            _bus.emitDismissed(_lineItem);
        }
    }

    /**
     * A banner removed before it was on screen (hidden at once, or no activity) ends its show as
     * failed, so the next banner is fetched.
     */
    private void removed() {
        _registry.handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isOnScreen) {
                    dismiss();
                } else if (isShowing()) {
                    _bus.emitShowFailed(_lineItem, 1, "Banner removed before it was on screen");
                    finishShow();
                }
            }
        });
    }
}
