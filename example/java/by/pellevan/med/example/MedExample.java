package by.pellevan.med.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import by.pellevan.med.stubs.medserver.MedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric against the mediation server stand-in, started here from
 * the data file in -Dmed.example.data (default stubs/medserver/data.json). -Dmed.example.waterfall
 * replaces all three waterfall ids, for example with an unknown one.
 */
@RunWith(RobolectricTestRunner.class)
public class MedExample {
    @Test
    public void run() throws Exception {
        MedServer server = MedServer.start(System.getProperty("med.example.data", "stubs/medserver/data.json"), 0, System.out);
        System.setProperty("med.server.url", server.getUrl());
        String waterfall = System.getProperty("med.example.waterfall");
        Intent intent = new Intent()
                .putExtra("bannerId", waterfall != null ? waterfall : "banner-main")
                .putExtra("interstitialId", waterfall != null ? waterfall : "inter-main")
                .putExtra("rewardedId", waterfall != null ? waterfall : "rewarded-main");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();

        // 60 s of looper time at most; the user taps "show" after 15 s. A banner that never comes
        // gives no callback, so after the tap the full-screen results are enough.
        for (int step = 0; step < 600 && !(activity.interstitialDone && activity.rewardedDone
                && (activity.bannerDone || step > 170)); step++) {
            if (step == 150) {
                System.out.println("[runner] user taps show");
                activity.onShowTapped();
            }
            idle(100);
        }
        System.out.println("[runner] pausing the activity");
        controller.pause();
        idle(2000);
        controller.resume();
        idle(500);
        System.out.println("[runner] the stand-in received: " + server.getReceived());
        System.out.println("[runner] reports kept by the stand-in: " + server.getReports().size());
        server.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
