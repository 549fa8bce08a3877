/*
 * Keeps at most one pre-fetched Amazon bid per configured placement UUID and turns it into a
 * priced LineItem on demand. init parses the price-point CPMs and placement definitions from the
 * config, then requests a bid for every placement. Each response's single price-point slot is
 * mapped to a CPM in hundredths, stored as FillData and given a ten-minute expiration timer.
 * getLineItem copies the held bid's CPM and render map into a new LineItem. The banner and
 * interstitial plugins report load, show and consumption back, so the slot is cleared and
 * refetched. Failed requests are retried after 5 or 60 seconds, and every request first checks
 * that GDPR consent allows it.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.AbstractRealTimer;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.ClientRtbPlacement;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;
import by.pellevan.med.view.AdViewContainer;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class APSAdService implements PluginActLifecycle.Listener, PluginPrivacy.ConsentListener {
    private static final Gson gson = new Gson();
    /**
     * Delays in milliseconds: 5 s before retrying after an error, 60 s after a no-fill, and 10
     * minutes before a held bid expires.
     */
    private static final long AFTER_ERROR_DELAY = 5000L;
    private static final long NO_FILL_DELAY = 60000L;
    private static final long EXPIRATION_DELAY = 10L * 60000L;
    /**
     * Gson target type, so getRenderMap decodes the stored render data back into a Map<String,
     * Object>.
     */
    private static final Type mapTypeToken = new TypeToken<Map<String, Object>>() { }.getType();
    /**
     * The key that getLineItem writes the serialized render map under and that getRenderMap reads
     * it back from.
     */
    private static final String renderDataKey = "apsRenderData";

    /**
     * Registered through onLineItemLoaded and invoked by ExpirationTimer when the held bid that a
     * loaded ad depends on times out.
     */
    interface ExpirationListener {
        void onExpired();
    }

    /**
     * One winning bid: its CPM in hundredths, as derived by getCpm, and the SDK rendering map that
     * the ad plugins later load through getRenderMap.
     */
    private static final class FillData {
        final int cpm;
        final HashMap<String, Object> renderMap;

        FillData(HashMap<String, Object> renderMap, int cpm) {
            this.cpm = cpm;
            this.renderMap = renderMap;
        }
    }

    /**
     * Per-UUID state: the placement reported to the RTB listener, the currently held bid (null
     * when none), and whether getLineItem has ever asked for it, which onResume uses to pick the
     * placements to refetch.
     */
    private final class APSLineItem {
        ClientRtbPlacement placement;

        FillData fillData;
        boolean requested = false;

        APSLineItem(String uuid, AdType adType, String kind) {
            placement = new ClientRtbPlacement(uuid, PluginNetwork.APS, adType, kind);
        }

        void cancelDelay() {
            _deps.handler.removeCallbacks(_fetchDelay);
        }

        void fetchDelayed(long delay) {
            _deps.handler.postDelayed(_fetchDelay, delay);
        }

        /**
         * One runnable per item, so cancelDelay drops only this item's pending retry; fetchItem
         * cancels it once consent allows a request, even when the request is then skipped.
         */
        private final Runnable _fetchDelay = new Runnable() {
            @Override
            public void run() {
                fetchItem(APSLineItem.this);
            }
        };

        String getUUID() {
            return placement.getPlacementId();
        }

        AdType getAdType() {
            return placement.getAdType();
        }
    }

    /**
     * Expiration for one specific bid: invokeActions compares by identity against the FillData it
     * was created with, so a timer left from a bid that was shown, consumed or replaced does
     * nothing.
     */
    private final class ExpirationTimer extends AbstractRealTimer<Void> {
        private final APSLineItem _lineItem;
        private final FillData _fillData;

        ExpirationTimer(APSLineItem lineItem, FillData fillData, long delay) {
            super(_deps, delay, null);
            this._lineItem = lineItem;
            this._fillData = fillData;
        }

        @Override
        protected void invokeActions() {
            if (_lineItem.fillData != _fillData) {
                return;
            }

            // The bid must be cleared before the refetch below, because fetchItem returns early
            // while fillData is non-null.
            _lineItem.fillData = null;

            ExpirationListener expirationListener = _expirationListeners.get(_lineItem.getUUID());
            _expirationListeners.remove(_lineItem.getUUID());

            _rtbListener.emitRtbExpired(_lineItem.placement);

            // Refetches at once if a loaded ad is waiting on this bid or the app is in the
            // foreground; otherwise a later getLineItem or onResume starts it.
            if (expirationListener != null || _deps.lifecycle.isInForeground()) {
                fetchItem(_lineItem);
            }
            if (expirationListener != null) {
                expirationListener.onExpired();
            }
        }
    }

    /**
     * Both set by setup, which has to run before init or any fetch.
     */
    private PluginDeps _deps;
    private ClientRtbListener _rtbListener;
    /**
     * Price-point slot string to CPM in hundredths, filled by parsePricePoints and read by getCpm.
     */
    private final HashMap<String, Integer> _pricePoints = new HashMap<>();
    private final HashMap<String, APSLineItem> _lineItems = new HashMap<>();
    /**
     * UUIDs with a request in flight; fetchItem sends no second request until a callback removes
     * the entry.
     */
    private final HashSet<String> _requesting = new HashSet<>();
    /**
     * UUID to the listener of the ad loaded from the current bid; the entry is removed on
     * expiration or when the ad is shown.
     */
    private final HashMap<String, ExpirationListener> _expirationListeners = new HashMap<>();

    void setup(PluginDeps deps, ClientRtbListener rtbListener) {
        this._deps = deps;
        this._rtbListener = rtbListener;
    }

    /**
     * Price points are parsed before line items and requests, so responses can be priced;
     * listeners are added only after the first requests have been sent.
     */
    void init(JsonObject config) {
        parsePricePoints(config);
        parseLineItems(config);
        startRequests();
        _deps.lifecycle.addListener(this);
        _deps.privacy.addConsentListener(this);
    }

    /**
     * GDPR applicability that is still unknown (null) blocks requests; when GDPR applies, consent
     * is required; when it does not, requests are allowed.
     */
    private boolean canRequestAmazon() {
        Boolean isGdprApplicable = _deps.privacy.isGdprApplicable();
        if (isGdprApplicable == null) {
            return false;
        } else if (isGdprApplicable) {
            return _deps.privacy.hasGdprConsent();
        } else {
            return true;
        }
    }

    private void startRequests() {
        for (APSLineItem item: _lineItems.values()) {
            fetchItem(item);
        }
    }

    /**
     * Sends a bid request unless consent blocks it, a bid is already held, or a request is in
     * flight.
     */
    private void fetchItem(APSLineItem lineItem) {
        if (!canRequestAmazon()) {
            return;
        }

        lineItem.cancelDelay();
        if (lineItem.fillData != null) {
            return;
        }

        if (_requesting.contains(lineItem.getUUID())) {
            return;
        }

        DTBAdSize size = null;

        // Banners request the container's standard banner size and interstitials the SDK
        // interstitial size; any other ad type is logged and gets no request.
        if (lineItem.getAdType() == AdType.Banner) {
            size = new DTBAdSize(AdViewContainer.Params.BANNER_WIDTH, AdViewContainer.Params.BANNER_HEIGHT, lineItem.getUUID());
        } else if (lineItem.getAdType() == AdType.Interstitial) {
            size = new DTBAdSize.DTBInterstitialAdSize(lineItem.getUUID());
        }

        if (size == null) {
            _deps.log.logError(PluginNetwork.APS, -100, "APS unsupported AdType " + lineItem.getAdType());
            return;
        }

        DTBAdRequest dtbAdRequest = new DTBAdRequest();
        dtbAdRequest.setSizes(size);

        // Marked in flight before loadAd, so a repeated fetchItem before the callback arrives is
        // ignored.
        _requesting.add(lineItem.getUUID());
        _rtbListener.emitRtbAttempt(lineItem.placement);
        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(@NonNull final AdError adError) {
                // SDK callbacks are reposted to the dependency handler, so the shared maps and
                // fillData change on the same queue as the service's other callbacks.
                _deps.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemFailure(lineItem, adError);
                    }
                });
            }

            @Override
            public void onSuccess(@NonNull final DTBAdResponse dtbAdResponse) {
                _deps.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemSuccess(lineItem, dtbAdResponse);
                    }
                });
            }
        });
    }

    /**
     * Releases the in-flight mark and schedules a retry: 60 s after NO_FILL, 5 s after any other
     * error, which is reported with a mapped code.
     */
    private void onItemFailure(APSLineItem lineItem, AdError adError) {
        _requesting.remove(lineItem.getUUID());
        lineItem.fetchDelayed(getRefetchDelay(adError));

        if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
            _rtbListener.emitRtbNoFill(lineItem.placement);
        } else {
            _rtbListener.emitRtbError(lineItem.placement, toSayErrorCode(adError), adError.getMessage());
        }
    }

    /**
     * Stores the bid and starts its 10-minute expiration. If pricing throws, for example because
     * the slot is not a configured price point, an error is emitted, nothing is held and no
     * delayed retry is set here.
     */
    private void onItemSuccess(APSLineItem lineItem, DTBAdResponse dtbAdResponse) {
        _requesting.remove(lineItem.getUUID());

        try {
            FillData fillData = new FillData(dtbAdResponse.getRenderingMap(), getCpm(dtbAdResponse));

            lineItem.fillData = fillData;
            _rtbListener.emitRtbReady(lineItem.placement, fillData.cpm);

            new ExpirationTimer(lineItem, fillData, EXPIRATION_DELAY).start();
        } catch (Exception e) {
            _deps.log.logException(PluginNetwork.APS, e, "APSAdService.onItemSuccess");
            _rtbListener.emitRtbError(lineItem.placement, -1000, e.toString());
        }
    }

    /**
     * Returns null for an unknown UUID or an ad-type mismatch. Otherwise it marks the item
     * requested; with no held bid it starts a fetch (foreground only) and returns null. With a
     * bid, the bid CPM replaces the price with precision "exact" in deep copies of both JSON
     * payloads, and the render map is attached as custom data. Example: slot price 2.50 gives cpm
     * 250.
     */
    @Nullable
    LineItem getLineItem(@NonNull LineItem moPubLineItem) {
        APSLineItem lineItem = _lineItems.get(moPubLineItem.getPlacementId());
        if (lineItem == null) {
            _deps.log.logError(PluginNetwork.APS, -100, "Unknown APS UUID " + moPubLineItem.getPlacementId());
            return null;
        }

        if (moPubLineItem.getAdType() != lineItem.getAdType()) {
            _deps.log.logError(PluginNetwork.APS, -100,
                    String.format("APS UUID adType mismatch. %s vs %s", moPubLineItem.getAdType(), lineItem.getAdType()));
            return null;
        }

        lineItem.requested = true;

        FillData fillData = lineItem.fillData;
        if (fillData == null) {
            if (_deps.lifecycle.isInForeground()) {
                fetchItem(lineItem);
            }
            return null;
        }

        int usedCpm = fillData.cpm;

        JsonObject moPubData = moPubLineItem.toMoPubJson().deepCopy();
        moPubData.addProperty("cpm", usedCpm);
        moPubData.addProperty("precision", "exact");

        JsonObject sayMedData = moPubLineItem.getSayMedJson().deepCopy();
        LineItem.appendCustomData(sayMedData, renderDataKey, toJson(lineItem.fillData.renderMap));

        return new LineItem(moPubLineItem.getId(), moPubLineItem.getWaterfallId(),
                moPubLineItem.getAdType(), moPubLineItem.getNetwork(), moPubLineItem.getPlacementId(),
                usedCpm, "exact", sayMedData, moPubData);
    }

    @Override
    public void onConsentChanged() {
        // Consent changes retry every placement; fetchItem re-checks whether requests are now
        // allowed.
        startRequests();
    }

    private long getRefetchDelay(AdError adError) {
        if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
            return NO_FILL_DELAY;
        } else {
            return AFTER_ERROR_DELAY;
        }
    }

    /**
     * Request, network-timeout and network errors map to 4, and every other SDK code maps to 100.
     */
    private int toSayErrorCode(AdError adError) {
        switch (adError.getCode()) {
            case REQUEST_ERROR:
            case NETWORK_TIMEOUT:
            case NETWORK_ERROR:
                return 4;

            default:
                return 100;
        }
    }

    /**
     * The amznslots custom parameter must hold exactly one price-point string, which must appear
     * in the configured price points; otherwise this throws, and onItemSuccess turns the exception
     * into an RTB error.
     */
    private int getCpm(DTBAdResponse response) throws Exception {
        List<String> pricePoints = response.getDefaultDisplayAdsRequestCustomParams().get("amznslots");

        if (pricePoints.size() != 1) {
            throw new Exception("DTBAdResponse should have exact one price point");
        }

        String pricePoint = pricePoints.get(0);
        if (!_pricePoints.containsKey(pricePoint)) {
            throw new Exception(String.format("Unknown PricePoint %s in response", pricePoint));
        }

        return _pricePoints.get(pricePoint);
    }

    private JsonElement toJson(HashMap<String, Object> map) {
        return gson.toJsonTree(map);
    }

    /**
     * Static, so the ad plugins can decode the render map from a LineItem's extra data without the
     * service instance.
     */
    static Map<String, Object> getRenderMap(LineItem lineItem) {
        return gson.fromJson(lineItem.getExtra().get(renderDataKey), mapTypeToken);
    }

    /**
     * Once shown, the ad stops tracking expiry and the bid is cleared so it is not handed out
     * again; the refetch is left to onLineItemConsumed.
     */
    void onLineItemShown(final LineItem lineItem) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                _expirationListeners.remove(lineItem.getPlacementId());

                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem != null) {
                    apsLineItem.fillData = null;
                }
            }
        });
    }

    /**
     * If the bid was already cleared, by expiry or a show, by the time this runs, the ad is told
     * it expired at once; otherwise the listener waits for ExpirationTimer. UUIDs not in the
     * config are ignored.
     */
    void onLineItemLoaded(final LineItem lineItem, final ExpirationListener expirationListener) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem != null) {
                    if (apsLineItem.fillData == null) {
                        expirationListener.onExpired();
                    } else {
                        _expirationListeners.put(lineItem.getPlacementId(), expirationListener);
                    }
                }
            }
        });
    }

    /**
     * Clears the bid and requests a replacement right away.
     */
    void onLineItemConsumed(final LineItem lineItem) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem != null) {
                    apsLineItem.fillData = null;
                    fetchItem(apsLineItem);
                }
            }
        });
    }

    /**
     * Each entry gives placementId, sid and an int adType, and unknown ad types are skipped. A
     * repeated UUID with the same ad type swaps its placement via withNewLineItem with the new
     * sid; a different ad type is logged and the first definition kept.
     */
    private void parseLineItems(JsonObject config) {
        JsonArray lineItems = config.getAsJsonArray("lineItems");
        if (lineItems == null) {
            _deps.log.logError(PluginNetwork.APS, -100, "APS misses lineItems config");
            return;
        }

        for (JsonElement lineItemElem : lineItems) {
            JsonObject lineItemJson = lineItemElem.getAsJsonObject();

            String uuid = lineItemJson.get("placementId").getAsString();
            String kind = lineItemJson.get("sid").getAsString();
            int adTypeInt = lineItemJson.get("adType").getAsInt();
            AdType adType = AdType.valueOf(adTypeInt);

            if (adType == null) {
                _deps.log.logError(PluginNetwork.APS, -100, "Invalid adType " + adTypeInt);
                continue;
            }

            APSLineItem lineItem = _lineItems.get(uuid);

            if (lineItem == null) {
                lineItem = new APSLineItem(uuid, adType, kind);
                _lineItems.put(uuid, lineItem);
            } else {
                if (lineItem.getAdType() == adType) {
                    lineItem.placement = lineItem.placement.withNewLineItem(kind);
                } else {
                    _deps.log.logError(PluginNetwork.APS, -100,
                            String.format(Locale.ENGLISH, "APS has conflicting LineItem definition. %s %s vs %s %s",
                                    lineItem.getUUID(), lineItem.getAdType(), uuid, adType));
                }
            }
        }
    }

    /**
     * Each entry maps a price-point string to a decimal CPM stored in hundredths: 1.25 becomes
     * 125, and intValue truncates, so 1.255 also becomes 125. A repeat with the same value is
     * ignored; a differing repeat is logged and the first value kept.
     */
    private void parsePricePoints(JsonObject config) {
        JsonArray pricePoints = config.getAsJsonArray("pricePoints");
        if (pricePoints == null) {
            _deps.log.logError(PluginNetwork.APS, -100, "APS misses pricePoints config");
            return;
        }

        for (JsonElement priceElem : pricePoints) {
            JsonObject priceObject = priceElem.getAsJsonObject();

            String pricePoint = priceObject.get("pricePoints").getAsString();
            int parsedCpm = priceObject.get("cpm").getAsBigDecimal()
                    .multiply(BigDecimal.valueOf(100L)).intValue();

            Integer cpm = _pricePoints.get(pricePoint);
            if (cpm == null) {
                _pricePoints.put(pricePoint, parsedCpm);
            } else if (!cpm.equals(parsedCpm)) {
                _deps.log.logError(PluginNetwork.APS, -100, String.format(Locale.ENGLISH,
                        "APS has conflicting PricePoint definition. %s %d vs %s %d",
                        pricePoint, cpm, pricePoint, parsedCpm));
            }
        }
    }

    /**
     * Only placements already asked for through getLineItem are refetched; fetchItem skips any
     * that hold a bid or are in flight.
     */
    @Override
    public void onResume(Activity activity) {
        for (APSLineItem lineItem : _lineItems.values()) {
            if (lineItem.requested) {
                fetchItem(lineItem);
            }
        }
    }

    /**
     * Nothing is stopped on pause.
     */
    @Override
    public void onPause(Activity activity) {
    }
}
