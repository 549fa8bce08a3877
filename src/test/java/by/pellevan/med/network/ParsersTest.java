/*
 * Runs HelloResponseParser and WaterfallResponseParser over hand-written JSON and checks what each
 * keeps, skips or rejects, then checks how WrapNetworkErrors sorts rejected request chains. Each
 * parser goes through resultOf, which puts the JSON into a resolved future on a MedHandler bound
 * to the main looper, chains the parser as a Mapping, and records either the value or the
 * exception. The chain only runs when the Robolectric main looper is idled, so results exist only
 * after that call. A recorded failure is rethrown, so assertThrows can check its type.
 */
package by.pellevan.med.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.med.AdType;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The reply parsers on good and bad input, and how request failures are classified.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * One log instance, handed to every parser the tests construct.
     */
    private final ServerLog _log = new ServerLog(null);

    /**
     * Lets test JSON use single quotes by turning each ' into " before parsing, so a value can
     * never hold a literal apostrophe; getAsJsonObject throws unless the top level is an object.
     */
    private static JsonObject json(String s) {
        return JsonParser.parseString(s.replace('\'', '"')).getAsJsonObject();
    }

    /**
     * Builds one line item in reply shape: a sayMed block with sid, adType, networkId and
     * placementId, then a moPub block with cpm 150 at exact precision. The text ends in its only
     * "}}", which the RTB case below replaces to splice an rtbOrder block in beside moPub.
     */
    private static String item(String sid, int adType, int network, String placement) {
        return "{'sayMed':{'sid':'" + sid + "','adType':" + adType + ",'networkId':" + network
                + ",'placementId':'" + placement + "'},'moPub':{'cpm':150,'precision':'exact'}}";
    }

    @Test
    public void helloGivesPlayerAndNetworksAndSkipsABadNetworkEntry() throws Exception {
        // Network keys are numeric ids: '1' becomes PluginNetwork.AdMob, while 'x' is not a number
        // and '17' maps to a plain number instead of an object. Both bad entries are dropped
        // without failing the reply, which leaves a size of 1.
        HelloResponse hello = parse(
                "{'player':{'gdprApplicable':true,'gdprConsent':1,'gdprConsentTs':42,'country':'DE'},"
                        + "'networks':{'1':{'appId':'a'},'x':{'appId':'b'},'17':5}}");
        PlayerResponse player = hello.getPlayerResponse();
        assertTrue(player.isGdprApplicable());
        assertEquals(UserGdprConsent.Granted, player.getGdprConsent());
        assertEquals(42, player.getGdprConsentTs());
        assertEquals("DE", player.getCountry());
        assertEquals(1, hello.getNetworks().size());
        assertEquals("a", hello.getNetworks().get(PluginNetwork.AdMob).get("appId").getAsString());
    }

    private HelloResponse parse(String s) throws Exception {
        return resultOf(new HelloResponseParser(_log), json(s));
    }

    @Test
    public void helloWithoutPlayerOrApplicabilityFails() {
        // A reply with no player object fails with IllegalArgumentException, but a player lacking
        // gdprApplicable fails with NullPointerException, so the two missing fields surface as
        // different exception types.
        assertThrows(IllegalArgumentException.class, () -> parse("{'networks':{}}"));
        assertThrows(NullPointerException.class, () -> parse("{'player':{'country':'DE'}}"));
    }

    @Test
    public void waterfallsSkipUnknownIdsAndBadItems() throws Exception {
        // Only waterfall 'w' survives: 'nope' carries an error and 'bad' has adType 7. Inside 'w',
        // a is kept and the sayMed-only 'broken' item is dropped. b, whose adType 9 differs from
        // the waterfall's 2, is dropped too. c is kept as an RTB item because it has an rtbOrder
        // block, even though its networkId is 13.
        WaterfallResponse response = resultOf(new WaterfallResponseParser(_log), json(
                "{'waterfalls':[{'id':'nope','error':'unknown waterfall'},"
                        + "{'id':'w','adType':2,'rtbAuctionSid':'auction-7','lineItems':["
                        + item("a", 2, 1, "p1") + ",{'sayMed':{'sid':'broken'}}," + item("b", 9, 1, "p2") + ","
                        + item("c", 2, 13, "p3").replace("}}", "},'rtbOrder':{'adm':'x'}}") + "]},"
                        + "{'id':'bad','adType':7,'lineItems':[]}]}"));
        assertEquals(1, response.getWaterfalls().size());
        WaterfallData data = response.getWaterfalls().get(0);
        assertEquals("w", data.getId());
        // adType 2 reads as Interstitial, and the reply names no walk strategy, so the result is
        // Sequential.
        assertEquals(AdType.Interstitial, data.getAdType());
        assertEquals(WaterfallData.WalkStrategy.Sequential, data.getWalkStrategy());
        assertEquals(2, data.copyLineItems().size());
        assertEquals("a", data.copyLineItems().get(0).getId());
        assertTrue(data.copyLineItems().get(1).isRtbLineItem());
        // Auction sids are looked up by waterfall id; the skipped 'nope' had none, so null comes
        // back.
        assertEquals("auction-7", response.getRtbAuctionSid("w"));
        assertNull(response.getRtbAuctionSid("nope"));
        // A reply without a waterfalls array is rejected whole.
        assertThrows(IllegalArgumentException.class, () -> resultOf(new WaterfallResponseParser(_log), json("{'w':[]}")));
    }

    /**
     * Feeds the JSON through the parser as a request chain would. The AtomicReference ends up
     * holding the parsed value or the exception, and it stays null if the chain never ran.
     */
    private static <T> T resultOf(Mapping<JsonObject, T> parser, JsonObject json) throws Exception {
        MedHandler handler = new MedHandler(Looper.getMainLooper());
        AtomicReference<Object> out = new AtomicReference<>();
        // map records a success and recover records a failure, so the chain ends through result()
        // on either path.
        Futures.result(json, handler).then(parser).then(new Mapping<T, Void>() {
            @Override public Result<Void> map(T value) { out.set(value); return result(); }
            @Override public Result<Void> recover(Exception e) { out.set(e); return result(); }
        });
        // Nothing in the chain has run until the queued main-looper messages are drained here.
        shadowOf(Looper.getMainLooper()).idle();
        // A stored exception means the parser rejected the input; rethrowing it hands it to
        // assertThrows.
        if (out.get() instanceof Exception) {
            throw (Exception) out.get();
        }
        @SuppressWarnings("unchecked") T value = (T) out.get();
        return value;
    }

    /**
     * Transport failures stay NetworkExceptions (ReportNetworkErrors drops them); anything else in
     * a request chain becomes an UnexpectedNetworkException (which it logs).
     */
    @Test
    public void wrapNetworkErrorsKeepsTransportFailuresAndWrapsTheRest() {
        // Two chains are rejected on the same handler, each is recovered through errors() and
        // recorded by store, and one idle runs both.
        MedHandler handler = new MedHandler(Looper.getMainLooper());
        WrapNetworkErrors wrap = new WrapNetworkErrors();
        NetworkException transport = new NetworkException("refused", null);
        IllegalStateException parser = new IllegalStateException("bad json");
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicReference<Object> second = new AtomicReference<>();
        Futures.<String>reject(transport, handler).recover(wrap.<String>errors()).then(store(first));
        Futures.<String>reject(parser, handler).recover(wrap.<String>errors()).then(store(second));
        shadowOf(Looper.getMainLooper()).idle();
        // The transport failure passes through as the very same object, while the parser failure
        // is wrapped and keeps the original as its cause.
        assertSame(transport, first.get());
        assertTrue(second.get() instanceof UnexpectedNetworkException);
        assertSame(parser, ((Exception) second.get()).getCause());
        assertFalse(first.get() instanceof UnexpectedNetworkException);
    }

    /**
     * Records how a chain ended, either the value from map or the exception from recover, so that
     * rejections can be checked.
     */
    private static Mapping<String, Void> store(final AtomicReference<Object> out) {
        return new Mapping<String, Void>() {
            @Override public Result<Void> map(String value) { out.set(value); return result(); }
            @Override public Result<Void> recover(Exception e) { out.set(e); return result(); }
        };
    }
}
