/*
 * Adapts the Google Mobile Ads InterstitialAd to the InterstitialPlugin interface, with this
 * instance acting as the ad's listener. fetch posts _fetchOp to the main handler. _fetchOp reports
 * ready straight away if the shared storage holds an ad for the line item; otherwise it creates
 * and loads a new InterstitialAd, and onAdLoaded stores it. show posts _showOp, which takes the
 * stored ad, checks that it is loaded, rebinds its listener and displays it through
 * SpecialsBridge. The opened, clicked and closed events go to the listener saved by show, and
 * opened and closed are also logged.
 */
package by.pellevan.med.plugins.admob;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.safedk.android.internal.special.SpecialsBridge;

final class AdMobInterstitial extends AdListener implements InterstitialPlugin {
    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdMobInterstitial(lineItem, deps);
        }
    };

    /**
     * Static and keyed by line item, so an ad loaded through one instance is available to every
     * instance for that line item.
     */
    private static final PluginAdStorage<InterstitialAd> _storage = new PluginAdStorage<InterstitialAd>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    /**
     * Holds the ad being loaded between fetch and onAdLoaded. It is replaced by the dequeued ad
     * when show runs.
     */
    private InterstitialAd _interstitial;

    private PluginFetchListener _fetchListener;
    private InterstitialPlugin.ShowListener _showListener;

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        _deps.mainHandler.post(_fetchOp);
    }

    @Override
    public void onAdClicked() {
        _showListener.interstitialClicked();
    }

    @Override
    public void onAdClosed() {
        _deps.log.logEvent(_lineItem, "AdMobInterstitial.onAdClosed");
        _showListener.interstitialDismissed();
    }

    /**
     * NO_FILL goes to itemNoFill. Other codes are translated by requestErrorToSayErrorCode, for
     * example an invalid request becomes -100.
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

    /**
     * The freshly loaded ad replaces any stored one for this line item before ready is reported.
     */
    @Override
    public void onAdLoaded() {
        _storage.swapAd(_lineItem, _interstitial);
        _fetchListener.itemReady();
    }

    @Override
    public void onAdOpened() {
        _deps.log.logEvent(_lineItem, "AdMobInterstitial.onAdOpened");
        _showListener.interstitialShowStarted();
    }

    @Override
    public void show(InterstitialPlugin.ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(_showOp);
    }

    private AdMobInterstitial(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            // If building or loading the ad throws, the error is logged and the fetch listener
            // receives failure 100 with the exception text, so the fetch still gets a result.
            try {
                if (_storage.hasAd(_lineItem)) {
                    _fetchListener.itemReady();
                    return;
                }

                _interstitial = new InterstitialAd(_deps.contextReference.getAppContext());
                _interstitial.setAdListener(AdMobInterstitial.this);
                _interstitial.setAdUnitId(_lineItem.getPlacementId());

                AdRequest.Builder builder = new AdRequest.Builder();
                AdMobPlugin.setupRequest(builder, _deps);
                AdRequest request = builder.build();

                _interstitial.loadAd(request);
            } catch (Exception e) {
                _deps.log.logException(_lineItem, e, "AdMobInterstitial._fetchOp");
                _fetchListener.itemFailed(100, e.toString());
            }
        }
    };

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            _interstitial = _storage.dequeueAd(_lineItem);
            // Covers two cases: nothing stored, and a stored ad that reports it is not loaded.
            // Both are reported as -888 with the line item's text.
            if (_interstitial == null || !_interstitial.isLoaded()) {
                _showListener.interstitialShowFailed(-888, String.format("AdMob ad %s is not ready yet", _lineItem.toString()));
                return;
            }

            // The stored ad may have been created by another instance, so the listener is pointed
            // back here. onAdOpened and onAdClosed then reach this _showListener.
            _interstitial.setAdListener(AdMobInterstitial.this);
            // interstitialShowRequested fires before the show call. interstitialShowStarted comes
            // later, from onAdOpened.
            _showListener.interstitialShowRequested();
            SpecialsBridge.interstitialAdShow(_interstitial);
        }
    };
}
