/*
 * Runs DownloadTask against a LoopbackFileServer on the loopback interface. The server serves the
 * same seeded bytes at one path split into Range requests and one fetched whole, and records each
 * request's Range header. A Recorder listener turns the task's progress and finish callbacks into
 * latches and values the test thread can wait on. The checks cover file content, the installer
 * intent started afterwards and exactly which ranges were requested, across a normal download,
 * pause and resume, a pause after the last byte, cancel, and a 404.
 */
package cn.jpush.android.inapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import loopback.LoopbackFileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackFileServer server;

    @After
    public void stopServer() throws Exception {
        // server is set only once serve runs, so this guards a test that fails before that.
        if (server != null) {
            server.stop();
        }
        // androidx's FileProvider keeps each authority's roots in a static cache; each test has its own files folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("androidx.core.content.FileProvider"), "sCache")).clear();
    }

    private static byte[] apk(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes the same for a given size, so each test compares
        // against the content it served.
        new Random(size).nextBytes(data);
        return data;
    }

    private LoopbackFileServer serve(int pieceDelayMs, byte[] data) throws Exception {
        server = new LoopbackFileServer(pieceDelayMs);
        // The third argument separates the two paths: /ranged.apk is the one seen split into Range
        // requests, and /plain.apk the one fetched whole.
        server.put("/ranged.apk", data, true);
        server.put("/plain.apk", data, false);
        server.start();
        return server;
    }

    /** Records what a task reports. */
    static class Recorder implements DownloadTask.Listener {
        /**
         * Holds the latest cumulative count passed to onProgress, not a sum of increments.
         */
        final AtomicLong downloaded = new AtomicLong();
        /**
         * Counts down on the first progress call only, which lets a test wait until bytes are
         * flowing before it pauses or cancels.
         */
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * volatile because the task reports from its own threads while the test thread reads after
         * await.
         */
        volatile int status;
        volatile String error;

        @Override
        public void onProgress(long downloaded, int fileSize) {
            this.downloaded.set(downloaded);
            progressed.countDown();
        }

        @Override
        public void onFinished(int status, String errorStr) {
            this.status = status;
            this.error = errorStr;
            finished.countDown();
        }

        void await() throws InterruptedException {
            // Twenty seconds bounds the whole download; a hang fails the test with this message
            // instead of blocking it.
            assertTrue("task did not finish", finished.await(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void downloadsInSegmentsOrWholeByteForByteThenStartsInstaller() throws Exception {
        byte[] data = apk(100000);
        serve(0, data);
        for (String name : new String[]{"ranged.apk", "plain.apk"}) {
            Recorder recorder = new Recorder();
            DownloadTask task = new DownloadTask(app, server.url("/" + name), name, recorder);
            task.start();
            recorder.await();
            assertEquals(7, recorder.status);
            assertEquals(data.length, recorder.downloaded.get());
            // The file must match byte for byte, so every segment was written at its own offset.
            assertArrayEquals(data, Files.readAllBytes(new File(task.filePath()).toPath()));
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // Finishing also starts the installer, with the file's content URI under the files
            // root.
            assertEquals("content://by.pellevan.med.fileprovider/files/" + name, installer.getData().toString());
        }
        // probe, then three segments with inclusive ends covering 0..99999; without ranges probe and one whole GET
        assertEquals(Arrays.asList("", "bytes=0-33332", "bytes=33333-66665", "bytes=66666-99999"),
                sorted(server.ranges().subList(0, 4)));
        // Requests five and six come from the plain.apk run, which ran second in the loop: its
        // probe and its single GET, neither carrying a Range.
        assertEquals(Arrays.asList("", ""), server.ranges().subList(4, 6));
    }

    private static List<String> sorted(List<String> ranges) {
        List<String> list = new ArrayList<>(ranges);
        // The empty range (the probe) sorts first, and the rest sort by the start offset taken
        // from splitting "bytes=START-END" on = and -; for example, "bytes=33333-66665" gives
        // 33333. Sorting is needed because three segment threads may reach the server in any
        // order.
        list.sort((a, b) -> a.isEmpty() ? -1 : b.isEmpty() ? 1
                : Integer.compare(Integer.parseInt(a.split("[=-]")[1]), Integer.parseInt(b.split("[=-]")[1])));
        return list;
    }

    @Test
    public void pauseStopsProgressAndResumeGoesOnFromTheWrittenOffset() throws Exception {
        byte[] data = apk(240000);
        // A 10 ms delay per piece slows the transfer enough for the pause to land mid-download.
        serve(10, data);
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(app, server.url("/ranged.apk"), "paused.apk", recorder);
        task.start();
        assertTrue(recorder.progressed.await(10, TimeUnit.SECONDS));
        task.pause();
        // The first sleep lets reads already in flight finish reporting; the value read after it
        // must then hold through a second 200 ms wait.
        Thread.sleep(200);
        long atPause = recorder.downloaded.get();
        Thread.sleep(200);
        assertEquals(atPause, recorder.downloaded.get());
        // Confirms the pause came before the end, so resume has bytes left to fetch.
        assertTrue(atPause < data.length);
        task.resume();
        recorder.await();
        assertEquals(7, recorder.status);
        assertArrayEquals(data, Files.readAllBytes(new File(task.filePath()).toPath()));
        // the resumed segments ask from their start plus the bytes written before the pause, so
        // what they request after the pause is exactly what was missing
        List<String> resumed = server.ranges().subList(4, server.ranges().size());
        // Everything after the first four requests (the probe and three segments) was sent after
        // resume.
        assertFalse(resumed.isEmpty());
        long requested = 0;
        for (String range : resumed) {
            String[] ends = range.split("[=-]");
            // Range ends are inclusive, hence the +1: "bytes=100-199" counts 100 bytes.
            requested += Long.parseLong(ends[2]) - Long.parseLong(ends[1]) + 1;
        }
        assertEquals(data.length - atPause, requested);
    }

    @Test
    public void aPauseOnTheLastChunkCompletesOnResumeWithoutAnotherRequest() throws Exception {
        byte[] data = apk(150001);
        serve(0, data);
        // A one-element array lets the anonymous Recorder reach the task, which can only be built
        // after the Recorder it is given.
        DownloadTask[] task = new DownloadTask[1];
        Recorder recorder = new Recorder() {
            @Override
            public void onProgress(long downloaded, int fileSize) {
                super.onProgress(downloaded, fileSize);
                // Pausing exactly when the count reaches the file size puts the pause after the
                // last byte but before the task reports finishing.
                if (downloaded == fileSize) {
                    task[0].pause();
                }
            }
        };
        task[0] = new DownloadTask(app, server.url("/ranged.apk"), "end.apk", recorder);
        task[0].start();
        // Polls up to 200 × 50 ms, ten seconds, for every byte to be reported.
        for (int i = 0; i < 200 && recorder.downloaded.get() < data.length; i++) {
            Thread.sleep(50);
        }
        // The extra 300 ms gives a finish report time to arrive; a count still at one shows that
        // none did while paused.
        Thread.sleep(300);
        assertEquals(1, recorder.finished.getCount());
        task[0].resume();
        recorder.await();
        assertEquals(7, recorder.status);
        assertArrayEquals(data, Files.readAllBytes(new File(task[0].filePath()).toPath()));
        // Four requests in all, the probe and three segments, so resume completed without fetching
        // anything again.
        assertEquals(4, server.ranges().size());
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        serve(10, apk(240000));
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(app, server.url("/ranged.apk"), "cancelled.apk", recorder);
        task.start();
        assertTrue(recorder.progressed.await(10, TimeUnit.SECONDS));
        // The partial file exists once progress is reported, which gives the delete check below
        // something to delete.
        assertTrue(new File(task.filePath()).exists());
        task.cancel();
        recorder.await();
        // Cancel still ends through onFinished, here with status 6; the partial file is gone and
        // no installer is started.
        assertEquals(6, recorder.status);
        assertFalse(new File(task.filePath()).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notFoundEndsInTheErrorCallback() throws Exception {
        serve(0, apk(10));
        Recorder recorder = new Recorder();
        DownloadTask task = new DownloadTask(app, server.url("/missing.apk"), "missing.apk", recorder);
        task.start();
        recorder.await();
        // The server answers 404 for an unregistered path; the task ends with status 8 and this
        // message, and leaves no file behind.
        assertEquals(8, recorder.status);
        assertEquals("server error: 404", recorder.error);
        assertFalse(new File(task.filePath()).exists());
    }
}
