package by.pellevan.med;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import by.pellevan.med.stubs.medserver.MedServer;
import by.pellevan.med.network.OkHttpServer;
import by.pellevan.med.plugins.RtbAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Shared by the SDK tests: the server stand-in on loopback, a fresh SDK per test, an activity,
 * and a bounded pump of the main looper (the SDK handler runs on it).
 */
public final class SdkTestSupport {
    private static MedServer _server;

    private SdkTestSupport() {
    }

    public static synchronized MedServer server() throws Exception {
        if (_server == null) {
            _server = MedServer.start("stubs/medserver/data.json", 0, System.out);
            System.setProperty(OkHttpServer.SERVER_URL_PROPERTY, _server.getUrl());
        }
        return _server;
    }

    /**
     * SayMedManager is a process singleton, and RtbAdapter keeps the adapters of the first
     * registry; each test gets new ones.
     */
    public static void resetSdk() throws Exception {
        for (Field field : new Field[] {
                SayMedManager.class.getDeclaredField("_instance"),
                RtbAdapter.class.getDeclaredField("_adapters")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the main looper in 10 ms steps of its clock, with a short real wait each step for the
     * HTTP threads, until cond holds or maxMs of looper time have passed.
     */
    public static boolean pumpUntil(BooleanSupplier cond, long maxMs) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t <= maxMs; t += 10) {
            main.idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            main.idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return cond.getAsBoolean();
    }

    public static void pump(long ms) throws InterruptedException {
        pumpUntil(() -> false, ms);
    }

    /**
     * init and start against the stand-in; returns once the SDK is Started (the network list is
     * handed out only then).
     */
    public static Activity startSdk(SayMedConfig config) throws Exception {
        server();
        resetSdk();
        Activity activity = activity();
        SayMed.init(config, activity);
        SayMed.start();
        AtomicBoolean started = new AtomicBoolean();
        SayMed.getAdNetworksList((List<PluginConfig> configs) -> started.set(true));
        if (!pumpUntil(started::get, 20_000)) {
            throw new AssertionError("SDK did not start");
        }
        return activity;
    }
}
