// Stand-in for the APS SDK's DTBAdCallback: the result of a bid request.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);
    void onSuccess(DTBAdResponse response);
}
