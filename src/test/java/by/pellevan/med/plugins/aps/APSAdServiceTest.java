/*
 * Starts the SDK, pulls its Registry out of the SayMedManager singleton by reflection, and sets up
 * an APSAdService with the plugin dependencies and a listener that records every RTB event. init
 * runs on the dependency handler with a config of price points and three slot line items, and 100
 * ms of looper time lets it run. The tests then read the recorded events, ask the service to price
 * waterfall items with getLineItem, and move the clock forward to watch a held bid expire and come
 * back.
 */
package by.pellevan.med.plugins.aps;

import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.ClientRtbPlacement;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * APS bid rules: a bid's one price point is priced by the config (cpm x 100, truncated), an
 * unpriced one is an error -1000, a held bid expires after 10 minutes and is fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class APSAdServiceTest {
    // The stand-in bids <W>x<H>p<1 + last hex digit % 4>: ...0a -> 320x480p3, ...0b -> 320x50p4, ...0c -> 320x480p1.
    private static final String A = "1b2c3d4e-0000-4000-8000-00000000000a";
    private static final String B = "1b2c3d4e-0000-4000-8000-00000000000b";
    private static final String C = "1b2c3d4e-0000-4000-8000-00000000000c";

    private final List<String> _events = new ArrayList<>();
    private final APSAdService _service = new APSAdService();

    private final ClientRtbListener _recorder = new ClientRtbListener() {
        // Each event is stored as its name plus the placement id from index 35 on, the uuid's last
        // character, e.g. "ready 500 a".
        private void add(String event, ClientRtbPlacement p) { _events.add(event + " " + p.getPlacementId().substring(35)); }
        @Override public void emitRtbAttempt(ClientRtbPlacement p) { add("attempt", p); }
        @Override public void emitRtbReady(ClientRtbPlacement p, int cpm) { add("ready " + cpm, p); }
        @Override public void emitRtbNoFill(ClientRtbPlacement p) { add("noFill", p); }
        @Override public void emitRtbError(ClientRtbPlacement p, int code, String message) { add("error " + code, p); }
        @Override public void emitRtbExpired(ClientRtbPlacement p) { add("expired", p); }
    };

    /**
     * A waterfall line item for network 23 with cpm 100 in waterfall 'wf', whose sid is li- plus
     * the slot's last character; getLineItem gives a priced counterpart or null.
     */
    private static LineItem item(String uuid, int adType) throws Exception {
        return LineItem.fromJsonUnsafe(JsonParser.parseString("{\"sayMed\":{\"sid\":\"li-" + uuid.substring(35) + "\",\"adType\":" + adType
                + ",\"networkId\":23,\"placementId\":\"" + uuid + "\"},\"moPub\":{\"cpm\":100,\"precision\":\"exact\"}}").getAsJsonObject(), "wf");
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Before
    public void setUp() throws Exception {
        startSdk(new SayMedConfig.Builder("demo-app").build());
        Field instance = Class.forName("by.pellevan.med.SayMedManager").getDeclaredField("_instance");
        instance.setAccessible(true);
        Field registry = instance.getType().getDeclaredField("_registry");
        registry.setAccessible(true);
        // pluginDeps comes from the running SDK's Registry, so init can be posted on deps.handler
        // below.
        PluginDeps deps = ((Registry) registry.get(instance.get(null))).pluginDeps;
        _service.setup(deps, _recorder);
        // Worked prices: A bids 320x480p3, whose string cpm "5.00" gives 500. B bids 320x50p4 at
        // 0.019, and 1.9 truncates to 1. C bids 320x480p1, which has no price point, so C gets
        // error -1000.
        final JsonObject config = JsonParser.parseString("{\"pricePoints\":["
                + "{\"pricePoints\":\"320x480p3\",\"cpm\":\"5.00\"},{\"pricePoints\":\"320x50p4\",\"cpm\":0.019}],"
                + "\"lineItems\":[{\"placementId\":\"" + A + "\",\"sid\":\"a\",\"adType\":2},"
                + "{\"placementId\":\"" + B + "\",\"sid\":\"b\",\"adType\":1},"
                + "{\"placementId\":\"" + C + "\",\"sid\":\"c\",\"adType\":2}]}").getAsJsonObject();
        // init is posted to the handler rather than called directly, and the 100 ms idle that
        // follows runs it along with the bid replies.
        deps.handler.post(() -> _service.init(config));
        idle(Duration.ofMillis(100));
    }

    @Test
    public void bidsArePricedByTheirPricePoint() throws Exception {
        assertTrue(_events.toString(), _events.contains("ready 500 a"));
        assertTrue(_events.toString(), _events.contains("ready 1 b"));
        assertTrue(_events.toString(), _events.contains("error -1000 c"));

        // The priced item takes cpm 500 and exact precision from the bid in place of the item's
        // own 100, and its render map carries the slot uuid.
        LineItem priced = _service.getLineItem(item(A, 2));
        assertEquals(500, priced.getCpm());
        assertEquals("exact", priced.getCpmPrecision());
        assertEquals(A, APSAdService.getRenderMap(priced).get("slotUuid"));
        // No bid, or a waterfall item of another ad type than the configured one: nothing to price.
        assertNull(_service.getLineItem(item(C, 2)));
        // B's slot is configured with adType 1, so an adType 2 item for it gives null even though
        // B holds a bid.
        assertNull(_service.getLineItem(item(B, 2)));
    }

    @Test
    public void aHeldBidExpiresAfterTenMinutesAndIsFetchedAgain() throws Exception {
        // The first bid's id is kept, so the refetch can be shown to produce a different bid.
        Object firstBid = APSAdService.getRenderMap(_service.getLineItem(item(A, 2))).get("bidId");
        _events.clear();
        // One second short of ten minutes, nothing has expired yet.
        idle(Duration.ofMinutes(10).minusSeconds(1));
        assertTrue(_events.toString(), !_events.contains("expired a"));
        // Two more seconds cross the mark: expired is emitted, and a new ready at the same price
        // follows it.
        idle(Duration.ofSeconds(2));
        int expired = _events.indexOf("expired a");
        assertTrue(_events.toString(), expired >= 0);
        assertTrue(_events.subList(expired, _events.size()).contains("ready 500 a"));
        assertNotEquals(firstBid, APSAdService.getRenderMap(_service.getLineItem(item(A, 2))).get("bidId"));
    }
}
