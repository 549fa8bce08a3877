// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveAdSpot: requests an ad for a spot
// id. A spot id of digits fills; an empty one fails with INVALID_INPUT, any other with
// UNSUPPORTED_SPOT; before InneractiveAdManager.initialize, UNKNOWN_APP_ID. A spot without a unit
// controller fails with INVALID_INPUT, a destroyed one with SPOT_DISABLED. Results come on the main looper.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot {
    static final Handler main = new Handler(Looper.getMainLooper());
    static final long SHOW_MILLIS = 1_000L;

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    private InneractiveUnitController _controller;
    private RequestListener _listener;
    private volatile boolean _ready;
    private volatile boolean _destroyed;

    InneractiveAdSpot() {
    }

    public void setMediationName(String name) {
    }

    public void setMediationVersion(String version) {
    }

    public void addUnitController(InneractiveUnitController controller) {
        _controller = controller;
        controller.spot = this;
    }

    public void setRequestListener(RequestListener listener) {
        _listener = listener;
    }

    public void requestAd(final InneractiveAdRequest request) {
        main.post(new Runnable() {
            @Override
            public void run() {
                InneractiveErrorCode error = null;
                if (_destroyed) {
                    error = InneractiveErrorCode.SPOT_DISABLED;
                } else if (InneractiveAdManager.appId == null || InneractiveAdManager.appId.isEmpty()) {
                    error = InneractiveErrorCode.UNKNOWN_APP_ID;
                } else if (_controller == null || request.spotId == null || request.spotId.isEmpty()) {
                    error = InneractiveErrorCode.INVALID_INPUT;
                } else if (!request.spotId.matches("\\d+")) {
                    error = InneractiveErrorCode.UNSUPPORTED_SPOT;
                }
                _ready = error == null;
                if (_listener == null) {
                    return;
                }
                if (error == null) {
                    _listener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
                } else {
                    _listener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, error);
                }
            }
        });
    }

    public InneractiveUnitController getSelectedUnitController() {
        return _controller;
    }

    public boolean isReady() {
        return _ready && !_destroyed;
    }

    /** A shown spot is spent. */
    boolean spend() {
        boolean was = isReady();
        _ready = false;
        return was;
    }

    public void destroy() {
        _destroyed = true;
        _ready = false;
    }
}
