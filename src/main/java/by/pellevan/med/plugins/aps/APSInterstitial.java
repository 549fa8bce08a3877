/*
 * Interstitial plugin that loads a held APS bid's render map into a DTBAdInterstitial and shows
 * it. fetch creates and loads the ad on the main handler, and onAdLoaded registers with the
 * service for expiry. Opening the ad marks the bid shown. Closing it, or failing after show was
 * called, marks the bid consumed so the service fetches a new one. Whether show has been called
 * decides whether a failure counts as a load or a show failure.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;

final class APSInterstitial implements
        InterstitialPlugin,
        DTBAdInterstitialListener,
        APSAdService.ExpirationListener {

    /**
     * The constructor is private, so this factory is how interstitials are created.
     */
    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new APSInterstitial(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private DTBAdInterstitial _interstitial;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        this._fetchListener = fetchListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                // Without a live activity the ad cannot be created, so the fetch reports no fill.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                _interstitial = new DTBAdInterstitial(activity, APSInterstitial.this);
                _interstitial.fetchAd(APSAdService.getRenderMap(_lineItem));
            }
        });
    }

    @Override
    public void show(ShowListener showListener) {
        this._showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_interstitial == null) {
                    _showListener.interstitialShowFailed(-888, "APS interstitial has no create ad");
                } else {
                    // Show-requested is reported before the SDK show call; show-started follows in
                    // onAdOpen.
                    _showListener.interstitialShowRequested();
                    _interstitial.show();
                }
            }
        });
    }

    @Override
    public void onExpired() {
        // Called by the service when the bid behind this loaded ad expires before it is shown.
        _fetchListener.itemExpired();
    }

    @Override
    public void onAdLoaded(View view) {
        // Ready is reported first, then the ad registers so the service can report expiry.
        _fetchListener.itemReady();
        APSPlugin.adService.onLineItemLoaded(_lineItem, this);
    }

    @Override
    public void onAdFailed(View view) {
        // A null show listener means show was never called, so this is a load failure; otherwise
        // the bid is consumed and a replacement fetched.
        if (_showListener == null) {
            _fetchListener.itemFailed(100, "APS failed to load interstitial");
        } else {
            APSPlugin.adService.onLineItemConsumed(_lineItem);
            _showListener.interstitialShowFailed(1, "APS failed to show interstitial");
        }
    }

    @Override
    public void onImpressionFired(View view) {
        //Not supporting
    }

    @Override
    public void onAdClicked(View view) {
        _showListener.interstitialClicked();
    }

    @Override
    public void onAdLeftApplication(View view) {
        //Not supporting
    }

    @Override
    public void onAdOpen(View view) {
        // Marks the bid shown so it no longer expires or gets reused.
        APSPlugin.adService.onLineItemShown(_lineItem);
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClosed(View view) {
        // Consuming the bid on close starts a fetch for the next one.
        APSPlugin.adService.onLineItemConsumed(_lineItem);
        _showListener.interstitialDismissed();
    }

    private APSInterstitial(LineItem lineItem, PluginDeps deps) {
        this._lineItem = lineItem;
        this._deps = deps;
    }
}
