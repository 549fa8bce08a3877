// Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads by ad unit id; a shown ad opens
// and closes by itself after a short while. It draws nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener _listener;
    private String _adUnitId;
    private boolean _loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    /**
     * Without a set ad unit id the load fails through onAdFailedToLoad here; the SDK's loadAd
     * throws IllegalStateException instead.
     */
    public void loadAd(AdRequest request) {
        final LoadAdError error = StandInLoader.check(_adUnitId, request);
        StandInLoader.post(new Runnable() {
            @Override
            public void run() {
                _loaded = error == null;
                if (_listener == null) {
                    return;
                }
                if (error != null) {
                    _listener.onAdFailedToLoad(error);
                } else {
                    _listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /** Each loaded ad shows once. */
    public void show() {
        if (!_loaded) {
            return;
        }
        _loaded = false;
        StandInLoader.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onAdOpened();
                }
            }
        });
        StandInLoader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onAdClosed();
                }
            }
        }, StandInLoader.SHOW_MILLIS);
    }
}
