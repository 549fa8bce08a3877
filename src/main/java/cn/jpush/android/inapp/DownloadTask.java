package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import java.io.File;

/**
 * One APK download. start() probes the URL with a ConnectThread, splits the file into segments
 * (one when the server does not support ranges) and runs a DownloadThread per segment. Progress
 * is summed over the segments; pause, resume and cancel are passed on to them, and an error in
 * one segment cancels the others. When every segment is complete, the install starts with
 * ApkInstaller.startInstall.
 */
public class DownloadTask implements ConnectThread.ConnectCallback, DownloadThread.DownloadCallback {
    private static final int SEGMENT_COUNT = 3;

    String url;
    boolean rangeSupported;
    boolean resumable = true;
    private final String name;
    private final String filePath;
    private final Context context;
    private final Listener listener;
    private int status; // 3 downloading, 4 paused, 6 cancelled, 7 completed, 8 error
    private int fileSize = -1;
    private long downloaded;
    private int[] startPos;
    private int[] endPos;
    private int[] written;
    private DownloadThread[] threads;
    private boolean[] running;
    private int completedCount;

    public DownloadTask(Context context, String url, String name, Listener listener) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.name = name;
        this.filePath = new File(this.context.getFilesDir(), name).getPath();
        this.listener = listener;
    }

    public String name() {
        return name;
    }

    public String filePath() {
        return filePath;
    }

    public synchronized int status() {
        return status;
    }

    public synchronized void start() {
        status = 3;
        new Thread(new ConnectThread(url, this)).start();
    }

    public synchronized void pause() {
        if (status != 3) {
            return;
        }
        status = 4;
        for (int i = 0; threads != null && i < threads.length; i++) {
            if (running[i]) {
                threads[i].pause();
            }
        }
    }

    /**
     * A paused thread that still holds its connection reads on; a segment whose thread ended on
     * the pause gets a new thread from its start plus the bytes already written.
     */
    public synchronized void resume() {
        if (status != 4) {
            return;
        }
        status = 3;
        for (int i = 0; threads != null && i < threads.length; i++) {
            if (running[i]) {
                threads[i].resume();
            } else if (written[i] < endPos[i] - startPos[i] + 1) {
                startSegment(i);
            }
        }
        installIfCompleted();
    }

    /**
     * The threads delete the partial file as they stop; with none running it is deleted here.
     */
    public synchronized void cancel() {
        if (status != 3 && status != 4) {
            return;
        }
        status = 6;
        boolean anyRunning = false;
        for (int i = 0; threads != null && i < threads.length; i++) {
            if (running[i]) {
                anyRunning = true;
                threads[i].cancel();
            }
        }
        if (!anyRunning) {
            new File(filePath).delete();
            finish(6, null);
        }
    }

    @Override
    public synchronized void onSuccess(boolean rangeSupported, int fileSize) {
        if (status != 3 && status != 4) {
            return;
        }
        this.fileSize = fileSize;
        this.rangeSupported = rangeSupported && fileSize > 0;
        int count = this.rangeSupported && resumable ? Math.min(SEGMENT_COUNT, fileSize) : 1;
        startPos = new int[count];
        endPos = new int[count];
        written = new int[count];
        threads = new DownloadThread[count];
        running = new boolean[count];
        int blockSize = fileSize / count;
        for (int i = 0; i < count; i++) {
            // Range ends are inclusive: a segment covers startPos..endPos.
            startPos[i] = i * blockSize;
            endPos[i] = i == count - 1 ? fileSize - 1 : startPos[i] + blockSize - 1;
        }
        new File(filePath).delete();
        Logger.d("InAppDownloadTask", "download " + name + ", fileSize: " + fileSize + ", segments: " + count);
        for (int i = 0; i < count; i++) {
            startSegment(i);
        }
    }

    @Override
    public synchronized void onFailure(String errStr) {
        if (status == 3 || status == 4) {
            finish(8, errStr);
        }
    }

    private void startSegment(int index) {
        DownloadThread thread = new DownloadThread(this, index, startPos[index] + written[index], endPos[index], this);
        threads[index] = thread;
        running[index] = true;
        if (status == 4) {
            thread.pause();
        }
        new Thread(thread).start();
    }

    @Override
    public synchronized void onProgress(int index, int bytesRead, boolean increaseProgress) {
        written[index] += bytesRead;
        if (increaseProgress) {
            downloaded += bytesRead;
            if (listener != null) {
                listener.onProgress(downloaded, fileSize);
            }
        }
    }

    @Override
    public synchronized void onError(int index, String errorStr) {
        running[index] = false;
        if (status != 3 && status != 4) {
            return;
        }
        for (int i = 0; i < threads.length; i++) {
            if (running[i]) {
                threads[i].cancelByError();
            }
        }
        finish(8, errorStr);
    }

    /**
     * A thread that reports a pause has ended: with all of its segment written the segment is
     * complete, and after a cancel the thread reports no onCancel. Otherwise the segment goes on
     * at resume(), or now if the task was resumed before the thread saw the pause.
     */
    @Override
    public synchronized void onPause(int index) {
        Logger.d("InAppDownloadTask", "segment " + index + " paused");
        running[index] = false;
        if (status == 6) {
            onCancel(index);
        } else if (written[index] == endPos[index] - startPos[index] + 1) {
            onCompleted(index);
        } else if (status == 3) {
            startSegment(index);
        }
    }

    @Override
    public synchronized void onCancel(int index) {
        running[index] = false;
        if (status == 3) {
            startSegment(index);
        } else if (status == 6) {
            for (boolean segmentRunning : running) {
                if (segmentRunning) {
                    return;
                }
            }
            new File(filePath).delete();
            finish(6, null);
        }
    }

    @Override
    public synchronized void onCompleted(int index) {
        running[index] = false;
        completedCount++;
        installIfCompleted();
    }

    /**
     * A paused task installs when it resumes.
     */
    private void installIfCompleted() {
        if (status == 3 && threads != null && completedCount == threads.length) {
            status = 7;
            boolean installing = ApkInstaller.startInstall(context, filePath);
            Logger.d("InAppDownloadTask", "download " + name + " completed, install started: " + installing);
            finish(7, null);
        }
    }

    @Override
    public void onRetry(int index) {
        Logger.d("InAppDownloadTask", "segment " + index + " retry");
    }

    private void finish(int status, String errorStr) {
        this.status = status;
        if (listener != null) {
            listener.onFinished(status, errorStr);
        }
    }

    public interface Listener {
        void onProgress(long downloaded, int fileSize);

        /**
         * status 6 cancelled, 7 completed (the install has been started), 8 error with errorStr.
         */
        void onFinished(int status, String errorStr);
    }
}
