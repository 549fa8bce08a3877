/*
 * Drives single DownloadThread segments directly, with an Events callback that logs every report
 * in order. The shared task points at a loopback port that was bound and then closed, so
 * connections are refused and every attempt fails. Retry waits are cut short by interrupting the
 * running thread. One test points the task at a LoopbackFileServer to pause a real ranged read.
 */
package cn.jpush.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import loopback.LoopbackFileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {
    /**
     * The listener is null because these tests read a thread's own callbacks, not the task's.
     */
    private final DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(),
            "http://127.0.0.1:" + closedPort() + "/app.apk", "retry.apk", null);

    private static int closedPort() {
        // Binding port 0 takes a free port; the socket closes when the try block ends, leaving a
        // port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records a thread's reports; pausing, if set, pauses that thread at each progress. */
    static class Events implements DownloadThread.DownloadCallback {
        final List<String> list = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile since the test thread sets it and the download thread reads it.
         */
        volatile DownloadThread pausing;

        public void onProgress(int index, int bytesRead, boolean increaseProgress) {
            list.add("progress");
            if (pausing != null) {
                pausing.pause();
            }
        }

        public void onError(int index, String errorStr) {
            list.add(errorStr);
        }

        public void onPause(int index) {
            list.add("pause");
        }

        public void onCompleted(int index) {
            list.add("completed");
        }

        public void onCancel(int index) {
            list.add("cancel");
        }

        public void onRetry(int index) {
            list.add("retry");
            Thread.currentThread().interrupt(); // cuts the next 5 s wait short
        }
    }

    /** Runs the thread on a worker whose first 5 s wait is cut short, and waits for it. */
    private static void run(DownloadThread thread) throws InterruptedException {
        Thread worker = new Thread(() -> {
            Thread.currentThread().interrupt();
            thread.run();
        });
        worker.start();
        // The 20 s join bounds a hang; the asserts then run on whatever was recorded.
        worker.join(20000);
    }

    @Test
    public void aFailingSegmentIsTriedSixTimesThenReportsError() throws Exception {
        Events events = new Events();
        run(new DownloadThread(task, 0, 0, 99, events));
        // Six attempts in all: the first plus five retries, each retry reported before its wait,
        // then the failure string after the last one.
        assertEquals(Arrays.asList("retry", "retry", "retry", "retry", "retry", "try 5 times steal failed"), events.list);
    }

    @Test
    public void aPauseOrCancelEndsTheThreadWithItsOwnReport() throws Exception {
        // a failed attempt while paused or cancelled is not retried
        Events paused = new Events();
        DownloadThread thread = new DownloadThread(task, 0, 0, 99, paused);
        thread.pause();
        run(thread);
        assertEquals(Arrays.asList("pause"), paused.list);
        Events cancelled = new Events();
        thread = new DownloadThread(task, 0, 0, 99, cancelled);
        thread.cancel();
        run(thread);
        assertEquals(Arrays.asList("cancel"), cancelled.list);

        // a pause during a ranged download is reported as a pause
        LoopbackFileServer server = new LoopbackFileServer(10);
        // 200000 zero bytes with ranges on and a 10 ms delay per piece, so the first progress
        // report comes long before the end.
        server.put("/ranged.apk", new byte[200000], true);
        server.start();
        try {
            // The package-visible url and rangeSupported fields are set directly, since this task
            // never ran a probe against the server.
            task.url = server.url("/ranged.apk");
            task.rangeSupported = true;
            Events events = new Events();
            // One segment covers the whole file, bytes 0 to 199999 inclusive.
            thread = new DownloadThread(task, 0, 0, 199999, events);
            events.pausing = thread;
            Thread worker = new Thread(thread);
            worker.start();
            worker.join(20000);
            // Only the last report is checked, since progress reports come before the pause.
            assertEquals("pause", events.list.get(events.list.size() - 1));
            assertFalse(events.list.contains("cancel"));
            assertTrue(thread.isPaused());
        } finally {
            server.stop();
        }

        // cancelling a probe interrupts the probe's thread, not the caller's
        new ConnectThread(task.url, null).cancel();
        // Thread.interrupted() both reads and clears the flag, so a stray interrupt of the test
        // thread by cancel would show here.
        assertFalse(Thread.interrupted());
    }
}
