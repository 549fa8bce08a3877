package cn.jpush.android.inapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    @Test
    public void aFailingSegmentIsTriedSixTimesThenReportsError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + closedPort + "/app.apk", "retry.apk", null);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        DownloadThread thread = new DownloadThread(task, 0, 0, 99, new DownloadThread.DownloadCallback() {
            public void onProgress(int index, int offset, boolean increaseProgress) {
                events.add("progress");
            }

            public void onError(int index, String errorStr) {
                events.add(errorStr);
            }

            public void onPause(int index) {
                events.add("pause");
            }

            public void onCompleted(int index) {
                events.add("completed");
            }

            public void onCancel(int index) {
                events.add("cancel");
            }

            public void onRetry(int index) {
                events.add("retry");
                Thread.currentThread().interrupt(); // cuts the next 5 s wait short
            }
        });
        Thread worker = new Thread(() -> {
            Thread.currentThread().interrupt();
            thread.run();
        });
        worker.start();
        worker.join(20000);
        assertEquals(Arrays.asList("retry", "retry", "retry", "retry", "retry", "try 5 times steal failed"), events);
    }
}
