/*
 * Builds RtbSession instances on the running SDK's Registry while RtbAdapter's static adapter list
 * holds adapters around anonymous RtbPlugin implementations whose token futures the test controls.
 * setUp starts the SDK, extracts its Registry by reflection and pumps until the SDK's own first
 * hello is over. tearDown sets the list back to null after every test. Hellos are counted from the
 * server's received log, and each check compares against a count taken just before it.
 */
package by.pellevan.med.rtb;

import static by.pellevan.med.SdkTestSupport.pump;
import static by.pellevan.med.SdkTestSupport.pumpUntil;
import static by.pellevan.med.SdkTestSupport.server;
import static by.pellevan.med.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.common.Registry;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * RtbSession with stand-in RTB plugins: a token whose top-level key another token already has is
 * dropped whole, and waiting ops run after the first hello or, at the latest, its 2 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class RtbSessionTest {
    private Registry _registry;

    @Before
    public void setUp() throws Exception {
        startSdk(new SayMedConfig.Builder("demo-app").build());
        Field instance = Class.forName("by.pellevan.med.SayMedManager").getDeclaredField("_instance");
        instance.setAccessible(true);
        Field registry = instance.getType().getDeclaredField("_registry");
        registry.setAccessible(true);
        _registry = (Registry) registry.get(instance.get(null));
        // Three seconds of pumped time, so later hello counts are not mixed up with the SDK's own
        // first one.
        pump(3_000); // the SDK's own first hello is over
    }

    @After
    public void tearDown() throws Exception {
        // The adapter list is static and shared across tests, so it is cleared after each one.
        setAdapters(null);
    }

    /** RtbAdapter keeps one static list of adapters; the session under test gets these. */
    private void setAdapters(ArrayList<RtbAdapter> adapters) throws Exception {
        Field field = RtbAdapter.class.getDeclaredField("_adapters");
        field.setAccessible(true);
        field.set(null, adapters);
    }

    /**
     * Wraps the given token future in a plugin with a SayPromo config and needWaitInitialized
     * false, and builds the adapter through RtbAdapter's private constructor with the test's
     * Registry.
     */
    private RtbAdapter adapter(Future<RtbToken> token) throws Exception {
        // SayPromo has an init config in the stand-in's data, so start() keeps waiting for it.
        final RtbPluginConfig config = new RtbPluginConfig.Builder(new PluginConfig(PluginNetwork.SayPromo, 1, ""))
                .needWaitInitialized(false).build();
        RtbPlugin plugin = new RtbPlugin() {
            @Override public RtbPluginConfig getConfig() { return config; }
            @Override public Future<RtbToken> getToken() { return token; }
        };
        Constructor<RtbAdapter> ctor = RtbAdapter.class.getDeclaredConstructor(RtbPlugin.class, Registry.class);
        ctor.setAccessible(true);
        return ctor.newInstance(plugin, _registry);
    }

    /**
     * A promise on the registry handler: given json it resolves at once to a token of that object,
     * and given null it stays pending until the test resolves it.
     */
    private HandlerPromise<RtbToken> token(String json) throws Exception {
        HandlerPromise<RtbToken> promise = new HandlerPromise<>(_registry.handler);
        if (json != null) {
            promise.resolve(new RtbToken(JsonParser.parseString(json).getAsJsonObject()));
        }
        return promise;
    }

    /**
     * Counts every RTB hello for demo-app the server has received, the SDK's own from setUp
     * included.
     */
    private int hellos() throws Exception {
        return Collections.frequency(server().getReceived(), "app/rtb/hello demo-app");
    }

    @Test
    public void aTokenSharingATopLevelKeyIsDroppedWhole() throws Exception {
        // Tokens merge in adapter order. The first supplies a and shared. The second also has
        // shared, so none of its keys are sent, b included. The third adds c.
        ArrayList<RtbAdapter> adapters = new ArrayList<>();
        adapters.add(adapter(token("{\"a\":1,\"shared\":1}").getFuture()));
        adapters.add(adapter(token("{\"shared\":2,\"b\":2}").getFuture()));
        adapters.add(adapter(token("{\"c\":3}").getFuture()));
        setAdapters(adapters);
        int before = hellos();
        RtbSession session = new RtbSession(_registry);
        session.start();
        // Waits up to 5 s for the session's own hello to reach the server.
        assertTrue(pumpUntil(() -> { try { return hellos() > before; } catch (Exception e) { return false; } }, 5_000));

        // mergeTokens is private, so it is reached by reflection and called again to see the JSON
        // it builds.
        Method merge = RtbSession.class.getDeclaredMethod("mergeTokens");
        merge.setAccessible(true);
        JsonObject sent = (JsonObject) merge.invoke(session);
        assertEquals("{\"a\":1,\"shared\":1,\"c\":3}", sent.toString());
    }

    @Test
    public void waitingOpsRunAfterTheFirstHelloTimeoutAndALateTokenIsSent() throws Exception {
        HandlerPromise<RtbToken> late = token(null);
        ArrayList<RtbAdapter> adapters = new ArrayList<>();
        adapters.add(adapter(late.getFuture()));
        setAdapters(adapters);
        RtbSession session = new RtbSession(_registry);
        session.start();
        final boolean[] ran = {false};
        session.runAfterRtbHello(() -> ran[0] = true);

        // With the token still pending, the op has not run at 1.9 s and has run by 2.1 s, which
        // matches the 2 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_900));
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ran[0]);

        int before = hellos();
        // Resolving the token after the timeout still leads to one more hello at the server.
        late.resolve(new RtbToken(JsonParser.parseString("{\"late\":1}").getAsJsonObject()));
        assertTrue(pumpUntil(() -> { try { return hellos() > before; } catch (Exception e) { return false; } }, 5_000));
    }
}
