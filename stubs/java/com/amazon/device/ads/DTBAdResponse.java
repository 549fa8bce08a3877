// Stand-in for the APS SDK's DTBAdResponse: one bid, with its render data and its price point.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DTBAdResponse {
    private final HashMap<String, Object> _renderingMap = new HashMap<>();
    private final String _pricePoint;

    DTBAdResponse(String bidId, DTBAdSize size, String pricePoint) {
        _renderingMap.put("bidId", bidId);
        _renderingMap.put("slotUuid", size.slotUuid);
        _renderingMap.put("size", size.width + "x" + size.height);
        _pricePoint = pricePoint;
    }

    public HashMap<String, Object> getRenderingMap() {
        return _renderingMap;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        // Only amznslots with one price point; the real SDK also returns other targeting keys.
        return Collections.singletonMap("amznslots", Collections.singletonList(_pricePoint));
    }
}
