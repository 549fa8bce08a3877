/*
 * Serves 150000 seeded random bytes from the loopback file server and opens ApkDownloadActivity on
 * their URL. It then polls the activity's task every 50 ms, for at most 300 rounds (15 s), until
 * status() reaches 6 or more. Finally it prints the Range headers the server saw and the installer
 * intent Robolectric recorded. The server is stopped in finally, even if a step throws.
 */
package cn.jpush.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import loopback.LoopbackFileServer;

/**
 * Runs ApkDownloadActivity against the loopback file server:
 * mvn -B test -Dtest=JPushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class JPushExample {

    @Test
    public void run() throws Exception {
        byte[] apk = new byte[150000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        LoopbackFileServer server = new LoopbackFileServer(2);
        server.put("/demo.apk", apk, true);
        server.start();
        try {
            Intent intent = new Intent().putExtra("url", server.url("/demo.apk"));
            // Only create() is called; onCreate is what starts the download.
            ApkDownloadActivity activity = Robolectric.buildActivity(ApkDownloadActivity.class, intent).create().get();
            for (int i = 0; i < 300 && activity.task.status() < 6; i++) {
                Thread.sleep(50);
            }
            System.out.println("requests (Range): " + server.ranges());
            // Null when no activity was started, which prints "no installer intent".
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println(installer == null ? "no installer intent" : "installer intent: " + installer.getAction()
                    + " " + installer.getData() + " " + installer.getType() + " flags 0x" + Integer.toHexString(installer.getFlags()));
        } finally {
            server.stop();
        }
    }
}
