/*
 * Banner plugin that shows a bid held by the APS service. fetch builds a DTBAdView on the main
 * handler and loads it from the render map stored in the line item, and show hands that view to
 * the container. On load, the banner registers with the service, so a bid that expires comes back
 * as itemExpired. Showing tells the service the bid was shown and then consumed, which clears it
 * and fetches a new one. fetch has to come before show, because show fails without a view and the
 * SDK callbacks use the listeners these calls store.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdView;

public class APSBanner implements
        BannerPlugin,
        DTBAdBannerListener,
        AdViewContainer.AdViewCallback,
        APSAdService.ExpirationListener {

    /**
     * The constructor is private, so this factory is how banners are created.
     */
    static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new APSBanner(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private DTBAdView _adView;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        this._fetchListener = fetchListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                // Without a live activity the view cannot be built, so the fetch reports no fill
                // rather than failure.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                _adView = new DTBAdView(activity, APSBanner.this);
                _adView.fetchAd(APSAdService.getRenderMap(_lineItem));
            }
        });
    }

    @Override
    public void show(final AdViewContainer adViewContainer, ShowListener showListener) {
        this._showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_adView == null) {
                    _showListener.bannerShowFailed(-888, "APS banner has no created view");
                    return;
                }

                // The service clears the expiration listener and the bid before display, and after
                // handing off the view it starts fetching a replacement.
                APSPlugin.adService.onLineItemShown(_lineItem);
                adViewContainer.showAd(_adView, AdViewContainer.Params.BannerDefault, APSBanner.this);
                APSPlugin.adService.onLineItemConsumed(_lineItem);
            }
        });
    }

    @Override
    public void onShown(View view) {
        // Reports the standard banner size scaled for the activity when one is available,
        // otherwise the view's own measured size.
        Activity activity = _deps.contextReference.getActivity();
        int width = view.getWidth();
        int height = view.getHeight();
        if (activity != null) {
            width = AdViewContainer.Params.BannerDefault.getRealWidth(activity);
            height = AdViewContainer.Params.BannerDefault.getRealHeight(activity);
        }
        _showListener.bannerShown(width, height);
    }

    @Override
    public void onExpired() {
        // Called by the service when the bid behind this loaded banner expires before it is shown.
        _fetchListener.itemExpired();
    }

    @Override
    public void destroy() {
        if (_adView != null) {
            _adView.destroy();
        }
    }

    @Override
    public void onImpressionFired(View view) {
        //Not supporting
    }

    @Override
    public void onAdLoaded(View view) {
        // Ready is reported first; if the bid is already gone when the posted registration runs,
        // onExpired follows.
        _fetchListener.itemReady();
        APSPlugin.adService.onLineItemLoaded(_lineItem, this);
    }

    @Override
    public void onAdFailed(View view) {
        // Any SDK load failure is reported with code 100.
        _fetchListener.itemFailed(100, "APS failed to load banner");
    }

    @Override
    public void onAdClicked(View view) {
        _showListener.bannerClicked();
    }

    @Override
    public void onAdLeftApplication(View view) {
        //Not supporting
    }

    @Override
    public void onAdOpen(View view) {
        //Not supporting
    }

    @Override
    public void onAdClosed(View view) {
        //Not supporting
    }

    private APSBanner(LineItem lineItem, PluginDeps deps) {
        this._lineItem = lineItem;
        this._deps = deps;
    }
}
