// Stand-in for the APS SDK's DTBAdInterstitial: renders a bid full screen; a shown ad opens and
// closes by itself after a short while. It draws nothing.
package com.amazon.device.ads;

import android.app.Activity;

import java.util.Map;

public final class DTBAdInterstitial {
    private final DTBAdInterstitialListener _listener;

    public DTBAdInterstitial(Activity activity, DTBAdInterstitialListener listener) {
        _listener = listener;
    }

    public void fetchAd(final Map<String, Object> renderData) {
        DTBAdRequest.main.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdLoaded(null);
            }
        });
    }

    public void show() {
        DTBAdRequest.main.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdOpen(null);
                _listener.onImpressionFired(null);
                DTBAdRequest.main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _listener.onAdClosed(null);
                    }
                }, DTBAdRequest.SHOW_MILLIS);
            }
        });
    }
}
