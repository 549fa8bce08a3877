/*
 * Adapts a Google Mobile Ads AdView to the BannerPlugin interface, and also acts as its load
 * listener and the container's shown callback. fetch saves the fetch listener and posts fetchOp to
 * the main handler. fetchOp reports ready at once when the shared storage already holds a view for
 * the line item; otherwise it builds a standard-size AdView and starts a load. Load results come
 * back through onAdLoaded and onAdFailedToLoad. show posts a task that takes the stored view,
 * points its listener back at this instance and hands the view to the container. Click and shown
 * events reach the listener saved by show.
 */
package by.pellevan.med.plugins.admob;

import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

final class AdMobBanner extends AdListener implements BannerPlugin, AdViewContainer.AdViewCallback {
    static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdMobBanner(lineItem, deps);
        }
    };

    /**
     * Static, so every banner instance shares one store keyed by line item. A view loaded by one
     * instance can be shown by another.
     */
    private static final PluginAdStorage<AdView> _storage = new PluginAdStorage<AdView>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    /**
     * Holds the view being loaded after fetch, and the dequeued view after show. destroy acts on
     * whichever of the two it holds at that moment.
     */
    private AdView _adView;

    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    @Override
    public void destroy() {
        if (_adView != null) {
            _adView.destroy();
        }
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        _deps.mainHandler.post(fetchOp);
    }

    @Override
    public void onAdClicked() {
        _showListener.bannerClicked();
    }

    /**
     * No fill is reported separately from other failures. Other codes are translated, for example
     * a network error becomes 4 and an unknown code becomes 100.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        final int errorCode = loadAdError.getCode();
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(errorCode), "AdMob errorCode " + errorCode);
        }
    }

    @Override
    public void onAdLoaded() {
        // swapAd hands back the view it replaced. That view is destroyed, so each line item keeps
        // only its most recently loaded banner.
        final AdView oldAd = _storage.swapAd(_lineItem, _adView);
        if (oldAd != null) {
            oldAd.destroy();
        }
        _fetchListener.itemReady();
    }

    @Override
    public void onShown(View adView) {
        _showListener.bannerShown(adView.getWidth(), adView.getHeight());
    }

    @Override
    public void show(AdViewContainer container, ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null result means nothing has been stored for this line item. This is reported
                // as show failure -888 and the container is not touched.
                _adView = _storage.dequeueAd(_lineItem);
                if (_adView == null) {
                    _showListener.bannerShowFailed(-888, "AdMob has no ready banner");
                    return;
                }
                // The view may have been loaded by a different instance, so its listener is reset
                // here. Clicks then reach this instance's _showListener.
                _adView.setAdListener(AdMobBanner.this);
                container.showAd(_adView, AdViewContainer.Params.BannerDefault, AdMobBanner.this);
            }
        });
    }

    private AdMobBanner(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    private final Runnable fetchOp = new Runnable() {
        @Override
        public void run() {
            // On a storage hit no load is started and _adView is left as it was.
            if (_storage.hasAd(_lineItem)) {
                _fetchListener.itemReady();
                return;
            }

            _adView = new AdView(_deps.contextReference.getAppContext());
            _adView.setAdListener(AdMobBanner.this);
            _adView.setAdUnitId(_lineItem.getPlacementId());
            _adView.setAdSize(AdSize.BANNER);

            AdRequest.Builder builder = new AdRequest.Builder();
            AdMobPlugin.setupRequest(builder, _deps);
            AdRequest request = builder.build();
            _adView.loadAd(request);
        }
    };
}
