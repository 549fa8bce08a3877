// Stand-in for the APS SDK's DTBAdRequest: bids for a slot. A slot UUID in the standard 8-4-4-4-12
// hex form gets a bid whose one "amznslots" price point is "<W>x<H>p<N>", N = 1 + (last hex digit
// of the UUID) % 4 (banner 320x50, interstitial 320x480); any other slot fails with REQUEST_ERROR,
// and a request before AdRegistration.getInstance fails with INTERNAL_ERROR. Results come on the
// main looper.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.regex.Pattern;

public final class DTBAdRequest {
    static final Handler main = new Handler(Looper.getMainLooper());
    static final long SHOW_MILLIS = 1_000L;

    private static final Pattern SLOT_UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private DTBAdSize[] _sizes = new DTBAdSize[0];

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        _sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        final DTBAdSize size = _sizes.length == 0 ? null : _sizes[0];
        main.post(new Runnable() {
            @Override
            public void run() {
                if (AdRegistration.appKey == null) {
                    callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS is not registered"));
                } else if (size == null || size.slotUuid == null || !SLOT_UUID.matcher(size.slotUuid).matches()) {
                    callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "Invalid slot " + (size == null ? null : size.slotUuid)));
                } else {
                    String bidId = UUID.randomUUID().toString();
                    int n = 1 + Character.digit(size.slotUuid.charAt(size.slotUuid.length() - 1), 16) % 4;
                    callback.onSuccess(new DTBAdResponse(bidId, size, size.width + "x" + size.height + "p" + n));
                }
            }
        });
    }
}
