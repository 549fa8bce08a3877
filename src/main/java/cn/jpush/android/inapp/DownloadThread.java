/*
 * Downloads one segment of a task's file over HTTP into the task's file path, reporting progress,
 * pause, cancel, completion, errors and retries to a DownloadCallback tagged with index. When the
 * task supports ranges and is resumable, it requests bytes from its resume offset to endPos and
 * writes them at that offset; otherwise it fetches the whole body from offset 0. doRun loops over
 * attempts: each one opens a connection and a RandomAccessFile, streams 10240-byte chunks and
 * returns on a final outcome, while failures wait five seconds and retry. pause, resume, cancel
 * and cancelByError only set volatile flags, which the copy loops poll between reads.
 */
package cn.jpush.android.inapp;

import cn.jpush.android.common.BaseThread;
import cn.jpush.android.common.IoUtils;
import cn.jpush.android.helper.Logger;

import com.safedk.android.internal.partials.JPushNetworkBridge;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends BaseThread {

    /**
     * Inclusive last byte of this segment, sent as the end of the Range header.
     */
    private int endPos;
    /**
     * Byte offset where a ranged download starts; unused when ranges are off.
     */
    private int resumeOffset;
    private boolean rangeSupported;
    private DownloadCallback listener;
    private String url;
    private String name;
    private int index;
    /**
     * In ranged mode a pause ends the thread, leaving the partial file; in full-body mode the copy
     * loop instead sleeps until resumed.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;
    private int status; // 3 downloading, 4 paused, 6 cancelled, 7 completed, 8 error
    private String filePath;
    /**
     * Set by cancelByError; the copy loops treat it like cancel between reads, but it is reported
     * through onError when the stream ends.
     */
    private volatile boolean cancelledByError;

    public DownloadThread(DownloadTask task, int index, int startPos, int endPos, DownloadCallback listener) {
        super();
        this.threadName = "InAppDownloadThread";
        this.url = task.url;
        this.index = index;
        this.resumeOffset = startPos;
        this.endPos = endPos;
        this.name = task.name();
        this.filePath = task.filePath();
        this.listener = listener;
        this.rangeSupported = task.rangeSupported && task.resumable;
    }

    @Override
    public void doRun() {
        // In ranged mode this is both the next Range start and the file offset, and it survives
        // retries, so a retry continues where the last attempt stopped.
        int downloadedLength = rangeSupported ? resumeOffset : 0;  // 当前文件写入位置
        int lastDownloadedLength = 0;  // 失败重试前已下载的字节数
        // Checked against 5 after each failure, so at most six attempts run.
        int tryTimes = 0;
        while (true) {
            InputStream inStream = null;
            HttpURLConnection connection = null;
            RandomAccessFile randOut = null;
            try {
                File file = new File(this.filePath);
                // Reset to downloading at the start of every attempt, including retries;
                // isDownloading reports this value.
                status = 3;
                try {
                    Logger.d("InAppDownloadThread", "start downloadUrl: " + this.url);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(15000);//连接超时为15秒
                    connection.setReadTimeout(15000);//读取超时为15秒
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    // For example, resumeOffset 2048 and endPos 4095 send "bytes=2048-4095", which
                    // is 2048 bytes; without range support no Range header is sent and writing
                    // starts at 0.
                    long startPos = rangeSupported ? downloadedLength : 0;
                    long endPos = this.endPos;
                    if (rangeSupported) {
                        connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);// 设置Range字段，指定从哪里开始下载
                        Logger.v("InAppDownloadThread", "use range download, startPos: " + startPos + ", endPos: " + endPos);
                    }
                    connection.connect(); //连接
                    // "rwd" mode writes each chunk's content to storage synchronously, so bytes
                    // counted in downloadedLength are in the file before any later Range request.
                    randOut = new RandomAccessFile(file, "rwd");
                    randOut.seek(startPos);//移动文件指针到startPos位置

                    int code = JPushNetworkBridge.httpUrlConnectionGetResponseCode(connection);
                    connection.getContentLength();
                    // 206 means the server honoured the Range header; a plain 200 carries the full
                    // body and is handled in the next branch.
                    if (code == HttpURLConnection.HTTP_PARTIAL) { // 根据响应码判断返回资源是否为部分资源
                        byte[] buffer = new byte[10240];
                        int bytesRead = 0;
                        inStream = JPushNetworkBridge.urlConnectionGetInputStream(connection);
                        while ((bytesRead = inStream.read(buffer)) != -1) {
                            // Checked after each read, so the chunk just read is dropped; a pause
                            // keeps the partial file for a later ranged resume, while cancel or
                            // error deletes it.
                            if (paused || cancelled || cancelledByError) {
                                Logger.w("InAppDownloadThread", "user interrupt apk download task");
                                if (!paused && file.exists()) {
                                    file.delete();
                                }
                                if (paused) {
                                    status = 4;
                                    if (listener != null)
                                        listener.onPause(index);
                                } else if (listener != null)
                                    listener.onCancel(index);
                                return;
                            }
                            randOut.write(buffer, 0, bytesRead);
                            downloadedLength += bytesRead;
                            if (listener != null) {
                                // The count passed here is the size of this chunk, not the
                                // running total.
                                listener.onProgress(index, bytesRead, true);
                            }
                        }
                    } else if (code == HttpURLConnection.HTTP_OK) {// 根据响应码判断返回资源是否为完整资源
                        byte[] buffer = new byte[10240];
                        int bytesRead = 0;
                        inStream = JPushNetworkBridge.urlConnectionGetInputStream(connection);
                        while ((bytesRead = inStream.read(buffer)) != -1) {
                            // A full-body download cannot resume from an offset, so pause is not
                            // handled here by returning; the wait below keeps the connection open
                            // instead.
                            if (cancelled || cancelledByError) {
                                // 用户手动取消或者出错取消
                                Logger.w("InAppDownloadThread", "user interrupt apk download task");
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (listener != null) {
                                    listener.onCancel(index);
                                }
                                return;
                            }

                            randOut.write(buffer, 0, bytesRead);
                            downloadedLength += bytesRead;

                            // 重试时只在超过上次已下载的字节数后才计入进度
                            boolean increaseProgress = tryTimes <= 0 || downloadedLength >= lastDownloadedLength;
                            // If the previous attempt had written 30000 bytes before failing, a
                            // retry reading 10240-byte chunks reports the chunks ending at 10240
                            // and 20480 with false and the chunk ending at 30720 with true.
                            if (listener != null) {
                                listener.onProgress(index, bytesRead, increaseProgress);
                            }

                            // Sleeps in 30 ms steps until resumed, and leaves early on cancel so
                            // that the next read's check deletes the file; an interrupt is only
                            // printed and the wait goes on.
                            while (paused) {
                                status = 4;
                                try {
                                    Thread.sleep(30);
                                    if (cancelled || cancelledByError) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Any other status code is final and is reported as an error without a
                        // retry.
                        Logger.w("InAppDownloadThread", "download with server error, code: " + code);
                        status = 8;
                        if (listener != null) {
                            listener.onError(index, "server error:" + code);
                        }
                        return;
                    }
                    // Reached when the stream ends. The flags are checked in the order pause,
                    // cancel, error, so a thread that is both paused and cancelled reports
                    // onPause.
                    if (paused) {
                        Logger.d("InAppDownloadThread", "download thread -> pause");
                        status = 4;
                        if (listener != null) {
                            listener.onPause(index);
                        }
                    } else if (cancelled) {
                        Logger.d("InAppDownloadThread", "download thread -> cancel");
                        status = 6;
                        if (listener != null) {
                            listener.onCancel(index);
                        }
                    } else if (cancelledByError) {
                        Logger.d("InAppDownloadThread", "download thread -> error");
                        status = 8;
                        if (listener != null) {
                            listener.onError(index, "cancel manually by error");
                        }
                    } else {
                        Logger.d("InAppDownloadThread", "download thread -> completed");
                        status = 7;
                        if (listener != null) {
                            listener.onCompleted(index);
                        }
                    }
                    // Every outcome of a finished stream ends the thread; only exceptions reach
                    // the retry code below.
                    return;
                } catch (Throwable t) {
                    Logger.w("InAppDownloadThread", "download apk, url: " + url + " failed, " + t.getMessage());
                    // Without ranges a retry restarts from byte 0, so the partial file is deleted
                    // and the old count is kept in lastDownloadedLength to avoid counting progress
                    // twice.
                    if (!rangeSupported && file.exists()) {
                        file.delete();
                        lastDownloadedLength = downloadedLength;
                        downloadedLength = 0;
                    }
                    // Only pause and cancel end the thread from here; any other failure, including
                    // one caused by cancelByError's interrupt, falls through to the retry code.
                    if (paused) {
                        Logger.w("InAppDownloadThread", "user pause download task");
                        status = 4;
                        if (listener != null) {
                            listener.onPause(index);
                        }
                        return;
                    } else if (cancelled) {
                        Logger.w("InAppDownloadThread", "user cancel download task");
                        status = 6;
                        if (listener != null) {
                            listener.onCancel(index);
                        }
                        return;
                    }
                } finally {
                    // Runs for every attempt, including the returns above, so each retry opens a
                    // new connection and file handle.
                    if (connection != null) {
                        JPushNetworkBridge.httpUrlConnectionDisconnect(connection);
                    }
                    if (inStream != null) {
                        IoUtils.close(inStream);
                    }
                    if (randOut != null) {
                        IoUtils.close(randOut);
                    }
                }
            } catch (Exception e) {
                // Only failures outside the inner try reach these handlers, such as building the
                // File or the cleanup in its finally block; they are logged and then treated as a
                // failed attempt.
                Logger.d("InAppDownloadThread", "http client execute error:" + e.getMessage());
            } catch (AssertionError assertionError) {
                Logger.e("InAppDownloadThread", "Catch AssertionError to avoid http close crash - " + assertionError.toString());
            }
            // tryTimes is still 0 after the first failure, so retries continue until the failure
            // seen with tryTimes 5, the sixth attempt, which reports onError.
            if (tryTimes >= 5) {
                Logger.w("InAppDownloadThread", "try times: " + tryTimes + " download apk failed.");
                status = 8;
                if (listener != null) {
                    listener.onError(index, "try " + tryTimes + " times steal failed");
                }
                return;
            }
            tryTimes++;

            try {
                // A cancel interrupt cuts this wait short, but onRetry is still called and another
                // attempt starts, and that attempt's copy loop then sees the flag.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onRetry(index);
            }
        }
    }

    /**
     * Sets only the flag; a thread blocked in a read notices it only after the read returns.
     */
    public void pause() {
        Logger.d("InAppDownloadThread", "[pause], index: " + index);
        this.paused = true;
    }

    /**
     * Has effect only while the full-body copy loop is waiting; a ranged thread that already
     * returned on pause is not restarted.
     */
    public void resume() {
        Logger.d("InAppDownloadThread", "[resume], index: " + index);
        this.paused = false;
    }

    /**
     * The interrupt cuts a running sleep short, and the flag makes the copy loops delete the file
     * and report onCancel.
     */
    public void cancel() {
        Logger.d("InAppDownloadThread", "[cancel], index: " + index);
        this.cancelled = true;
        interrupt();
    }

    /**
     * Because status is set to 3 at each attempt's start and not changed on failure, this is also
     * true during the retry delay.
     */
    public boolean isDownloading() {
        return status == 3;
    }

    public boolean isPaused() {
        return status == 4;
    }

    /**
     * Differs from cancel in how it is reported: onCancel when caught between reads, onError when
     * the stream has already ended.
     */
    public void cancelByError() {
        Logger.d("InAppDownloadThread", "[cancelByError], index: " + index);
        this.cancelledByError = true;
        interrupt();
    }

    // the task download callback to upper layer
    interface DownloadCallback {

        /**
         * increaseProgress is false for retried chunks that download again bytes that were already
         * reported.
         */
        void onProgress(int index, int bytesRead, boolean increaseProgress);

        void onError(int index, String errorStr);

        void onPause(int index);

        void onCompleted(int index);

        void onCancel(int index);

        void onRetry(int index);
    }
}
