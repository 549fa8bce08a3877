/*
 * Fills RemoteConfig's static keys and starts a local PayServer unless ybad.pay.url is already
 * set. It then builds PlayerActivity and advances the main looper 5000 ms, which runs the posted
 * timeline. After that it alternates 50 ms of real sleep with 50 ms of looper time, up to 100
 * rounds, until payDone. After 2000 ms more of looper time it stops the server and prints the
 * toasts and the logs under two tags.
 */
package ybad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yb.adsdk.polysdk.RemoteConfig;
import com.yb.pay.PayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


/** Runs the example: mvn -B test -Dtest=YbadExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class YbadExample {
    @Test
    public void run() throws Exception {
        // the remote config's and the pay server's parts
        RemoteConfig.NAK = "example-app";
        RemoteConfig.IVK = "inter-video-1";
        RemoteConfig.RVK = "reward-video-1";
        RemoteConfig.BK = "banner-1";
        RemoteConfig.SK = "splash-1";
        RemoteConfig.NK = "native-1";
        RemoteConfig.IMK = "inter-image-1";
        PayServer server = new PayServer();
        // A URL given from outside is kept; the server object is still created here and stopped at
        // the end.
        if (System.getProperty("ybad.pay.url") == null) {
            System.setProperty("ybad.pay.url", server.start());
        }
        PlayerActivity game = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // 5000 ms of looper time reaches every step PlayerActivity posted, including the order at
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Each round gives both real time and looper time; at most 100 rounds, 5 s of each.
        for (int i = 0; i < 100 && !game.payDone; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        server.stop();
        System.out.println("toasts: " + ShadowToast.shownToastCount() + ", last: " + ShadowToast.getTextOfLatestToast());
        // Only these two tags are printed, one line per logged message.
        for (String tag : new String[] {"MainActivity", "MobclickAgent"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println("log " + tag + ": " + item.msg);
            }
        }
    }
}
