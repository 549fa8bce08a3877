/*
 * Calls SayMed as an app would, through init, start, consent, log plugins and pause, and checks
 * the effects on MedServer instances and in the SDK registry. Most tests use the shared server
 * from SdkTestSupport. The init, retry and consent tests call ownPort instead, which points the
 * SDK at a fresh loopback port; they stop and restart that server to make it unreachable. setUp
 * resets the SDK singleton. tearDown restores the shared URL property and the default locale and
 * stops any own server, so state does not carry into the next test. All waits are in looper time
 * through pumpUntil.
 */
package by.pellevan.med;

import static by.pellevan.med.SdkTestSupport.activity;
import static by.pellevan.med.SdkTestSupport.pump;
import static by.pellevan.med.SdkTestSupport.pumpUntil;
import static by.pellevan.med.SdkTestSupport.resetSdk;
import static by.pellevan.med.SdkTestSupport.server;
import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.log.Session;
import by.pellevan.med.network.OkHttpServer;
import by.pellevan.med.stubs.medserver.MedServer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SayMed's init, start, consent, log plugins and pause as an app calls them, against the server
 * stand-in on loopback; then the retry budget and the report JSON they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SayMedCoreTest {
    /**
     * The same data file the shared server loads, so own servers answer with the same configs.
     */
    private static final String DATA = "stubs/medserver/data.json";
    /**
     * Calling server() here also starts the shared server if needed. The URL is saved so tearDown
     * can restore the property after ownPort overwrote it.
     */
    private String _sharedUrl;
    private MedServer _own;
    /**
     * Captured when the test instance is created, before any test changes the default locale.
     */
    private final Locale _locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        _sharedUrl = server().getUrl();
        resetSdk();
    }

    @After
    public void tearDown() {
        System.setProperty(OkHttpServer.SERVER_URL_PROPERTY, _sharedUrl);
        Locale.setDefault(_locale);
        if (_own != null) {
            _own.stop();
        }
    }

    /**
     * Configures all three placements, so start fetches waterfalls for each.
     */
    private static SayMedConfig config() {
        return new SayMedConfig.Builder("demo-app")
                .withInterstitialId("inter-main")
                .withRewardedId("rewarded-main")
                .withBannerId("banner-main")
                .build();
    }

    /**
     * Looked up on every call rather than cached, because resetSdk clears the singleton partway
     * through some tests.
     */
    private static Registry registry() {
        return SayMedManager.getInstance().getRegistry();
    }

    /**
     * Port 0 makes the OS pick a free port. The socket closes on return, so the port is free for a
     * MedServer started now or later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Points the next SDK at a port of its own, with (or not yet) a stand-in behind it. */
    private int ownPort(boolean serve) throws Exception {
        // With serve false, nothing listens on the port, so requests fail until a server is
        // started there.
        int port = freePort();
        System.setProperty(OkHttpServer.SERVER_URL_PROPERTY, "http://127.0.0.1:" + port);
        if (serve) {
            _own = MedServer.start(DATA, port, System.out);
        }
        return port;
    }

    /**
     * Received entries have the form "endpoint appId", so this counts calls to one endpoint for
     * demo-app.
     */
    private static int count(MedServer server, String endpoint) {
        return Collections.frequency(server.getReceived(), endpoint + " demo-app");
    }

    /**
     * getAdNetworksList calls back only once the SDK is Started, so a null after 20 s fails with
     * "not Started".
     */
    private static List<PluginConfig> networkList() throws Exception {
        AtomicReference<List<PluginConfig>> list = new AtomicReference<>();
        SayMed.getAdNetworksList(list::set);
        assertTrue("not Started", pumpUntil(() -> list.get() != null, 20_000));
        return list.get();
    }

    // init

    @Test
    public void initIsConfiguredByHelloAndASecondInitStartsFromTheCacheWhileTheServerIsDown() throws Exception {
        // Under Locale.US the test expects GDPR not to apply; the consent test expects it to apply
        // under Locale.GERMANY.
        Locale.setDefault(Locale.US);
        ownPort(true);
        SayMed.init(config(), activity());
        // isGdprApplicable stays null until the hello reply has been handled.
        assertTrue(pumpUntil(() -> SayMed.isGdprApplicable() != null, 10_000));
        assertEquals(1, count(_own, "app/hello"));
        assertEquals(Boolean.FALSE, SayMed.isGdprApplicable());
        SayMed.start();
        networkList();

        // _own is cleared so that tearDown does not stop the server a second time.
        _own.stop();
        _own = null;
        // Only the in-memory singletons are dropped; whatever the first run cached stays for the
        // second init.
        resetSdk();
        SayMed.init(config(), activity());
        SayMed.start();
        // Started although no hello or waterfall request gets through: the cached ones are used.
        networkList();
        assertEquals(Boolean.FALSE, SayMed.isGdprApplicable());
        // The AdMob init config and the inter-main waterfall are present with the server down, so
        // they came from the cache.
        assertTrue(registry().config.hasInitConfig(PluginNetwork.AdMob));
        assertTrue(registry().config.getWaterfall("inter-main") != null);
    }

    @Test
    public void withoutCacheADownServerIsRetriedUntilItAnswers() throws Exception {
        // No server listens yet, and three seconds of pumping must leave the GDPR answer unknown.
        int port = ownPort(false);
        SayMed.init(config(), activity());
        pump(3_000);
        assertEquals(null, SayMed.isGdprApplicable());
        // Started on the same port, so the SDK's next retry gets through within the 30 s bound.
        _own = MedServer.start(DATA, port, System.out);
        assertTrue(pumpUntil(() -> SayMed.isGdprApplicable() != null, 30_000));
        assertTrue(count(_own, "app/hello") >= 1);
    }

    /**
     * With cached configs a failing hello gets a 2500 ms budget of request time, then the cache is
     * used; retries in between do not fail the fetch.
     */
    @Test
    public void withCacheHelloGivesUpAfterItsBudget() throws Exception {
        ownPort(true);
        SayMed.init(config(), activity());
        assertTrue(pumpUntil(() -> SayMed.isGdprApplicable() != null, 10_000));
        _own.stop();
        _own = null;
        // Filled by the Mapping below with whichever FetchResult the fetch produces.
        AtomicReference<ServerFacade.FetchResult> result = new AtomicReference<>();
        long started = SystemClock.uptimeMillis();
        // Calls the registry's fetch directly, after the first init has cached configs, while the
        // server is down.
        registry().server.fetchServerConfigs().then(new Mapping<ServerFacade.FetchResult, Void>() {
            @Override public Result<Void> map(ServerFacade.FetchResult r) { result.set(r); return result(); }
        });
        assertTrue(pumpUntil(() -> result.get() != null, 20_000));
        assertEquals(ServerFacade.FetchResult.Cache, result.get());
        // At least 2500 ms of looper time passed before the Cache result, so the retries used
        // their whole budget first.
        assertTrue(SystemClock.uptimeMillis() - started >= 2_500);
    }

    // start

    @Test
    public void startInitialisesAdaptersSendsRtbHelloAndFetchesWaterfalls() throws Exception {
        startSdk(config());
        MedServer server = server();
        // The AdMob adapter's init state is polled, because initialisation finishes after Started.
        assertTrue(pumpUntil(() -> registry().initManager.getPluginState(PluginNetwork.AdMob) == InitManager.PluginState.Initialized, 10_000));
        assertTrue(pumpUntil(() -> count(server, "app/rtb/hello") > 0, 10_000));
        // Not waited for: the waterfall batch is expected to have been requested already by the
        // time the RTB hello is counted.
        assertTrue(count(server, "app/waterfall/batch_get") > 0);
        assertTrue(registry().config.getWaterfall("banner-main") != null);
        assertTrue(registry().config.getWaterfall("rewarded-main") != null);
    }

    // GDPR consent

    @Test
    public void consentReachesTheServerIsResentAfterAFailureAndComesBackFromPlayerData() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        int port = ownPort(true);
        // The same config, with the same device id, is reused for the second init at the end of
        // the test.
        SayMedConfig config = new SayMedConfig.Builder("demo-app").withDeviceId("device-consent").build();
        SayMed.init(config, activity());
        assertTrue(pumpUntil(() -> SayMed.isGdprApplicable() != null, 10_000));
        assertEquals(Boolean.TRUE, SayMed.isGdprApplicable());
        assertEquals(UserGdprConsent.Unknown, SayMed.getCurrentGdprConsent());

        SayMed.grantGdprConsent();
        // Exactly one grant request reaches the server.
        assertTrue(pumpUntil(() -> count(_own, "app/grant_gdpr") == 1, 10_000));
        assertEquals(UserGdprConsent.Granted, SayMed.getCurrentGdprConsent());

        // Revoked as soon as the server has the grant, maybe before its reply is in; the server
        // is down for the revoke.
        SayMed.revokeGdprConsent();
        // The server stops right after the revoke, and the consent stays Revoked locally through
        // two seconds without a server.
        _own.stop();
        pump(2_000);
        assertEquals(UserGdprConsent.Revoked, SayMed.getCurrentGdprConsent());
        // Restarted on the same port; the deny request must be sent again and arrive once.
        _own = MedServer.start(DATA, port, System.out);
        assertTrue(pumpUntil(() -> count(_own, "app/deny_gdpr") == 1, 30_000));

        // Another install of the app on this device learns the consent from the player data.
        resetSdk();
        // Clears the locally stored privacy preferences, so the Revoked consent after init can
        // only come from the server.
        org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("saymed.demo-app.Privacy", 0).edit().clear().commit();
        SayMed.init(config, activity());
        assertTrue(pumpUntil(() -> SayMed.getCurrentGdprConsent() == UserGdprConsent.Revoked, 10_000));
    }

    // The network list (every registered network) is AdNetworksTest.allTenNetworksAreListed.

    // Log plugins

    @Test
    public void aLogPluginReceivesTheWaterfallEvents() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        startSdk(config());
        // A null line item is written as "-".
        SayMed.addLogPlugin((event, lineItem) -> events.add(event + " " + (lineItem == null ? "-" : lineItem.getId())));
        SayMed.fetchInterstitial();
        assertTrue(pumpUntil(() -> events.contains("itemReady li-admob-inter"), 10_000));
        // The bad item's attempt comes before its error, and that error comes before the good
        // item's attempt, so items are tried one after another.
        assertTrue(events.indexOf("itemAttempt li-admob-inter-bad") < events.indexOf("itemError li-admob-inter-bad"));
        assertTrue(events.indexOf("itemError li-admob-inter-bad") < events.indexOf("itemAttempt li-admob-inter"));
    }

    // Pause and the report JSON

    @Test
    public void pauseSendsTheQueuedReportsAndServerLogs() throws Exception {
        MedServer server = server();
        startSdk(config());
        SayMed.fetchInterstitial();
        pump(3_000);
        // Reports already on the shared server are excluded from the checks below.
        int before = server.getReports().size();
        SayMed.onPause();
        assertTrue(pumpUntil(() -> server.getReports().size() > before, 10_000));
        // Resuming and pausing again produces a resumeEvent report, and the test waits until one
        // has been sent.
        SayMed.onResume();
        SayMed.onPause();
        assertTrue(pumpUntil(() -> has(server, "customEventMessage", "resumeEvent"), 10_000));

        List<JsonObject> reports = server.getReports().subList(before, server.getReports().size());
        // The suspend report must carry the current session id, status 500, code 0 and the SDK
        // version.
        JsonObject suspend = find(reports, "customEventMessage", "suspendEvent");
        assertEquals(Session.getSessionId(), suspend.get("sessionId").getAsString());
        assertEquals(500, suspend.get("status").getAsInt());
        assertEquals(0, suspend.get("customEventCode").getAsInt());
        assertEquals(SayMed.SDK_VERSION, suspend.get("sdkVersion").getAsInt());
        JsonObject attempt = find(reports, "lineitemSid", "li-admob-inter-bad");
        assertEquals(100, attempt.get("status").getAsInt());
        assertEquals("inter-main", attempt.get("waterfallSid").getAsString());
        // The error code is stored as a number; getAsString turns it into "-100" for the string
        // match.
        JsonObject error = find(reports, "attemptErrorCode", "-100");
        assertEquals(103, error.get("status").getAsInt());
        // seq numbers increase along the report queue, so the attempt comes before its error.
        assertTrue(attempt.get("seq").getAsInt() < error.get("seq").getAsInt());
    }

    private static boolean has(MedServer server, String key, String value) {
        return find(server.getReports(), key, value) != null;
    }

    /**
     * Returns the first report whose key, read as a string, equals value, or null if none does.
     */
    private static JsonObject find(List<JsonObject> reports, String key, String value) {
        for (JsonObject report : reports) {
            if (report.has(key) && report.get(key).getAsString().equals(value)) {
                return report;
            }
        }
        return null;
    }
}
