/*
 * Probes a download URL before downloading. It sends a GET with 15-second connect and read
 * timeouts, reads the response code and content length, and reports to a ConnectCallback whether
 * the server answered 200, how many bytes the body has and whether it advertises byte-range
 * support. doRun walks the urls list, which the constructor fills with the single given URL, and
 * stops at the first non-200 answer. The running flag is true only while doRun executes, and
 * cancel only interrupts the thread.
 */
package cn.jpush.android.inapp;

import cn.jpush.android.common.BaseThread;
import cn.jpush.android.helper.Logger;

import com.safedk.android.internal.partials.JPushNetworkBridge;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConnectThread extends BaseThread {
    private final ConnectCallback callback;
    private String currentUrl;
    /**
     * Holds only the constructor's URL; doRun adds up the content lengths of every entry, so more
     * entries would report their combined size.
     */
    private List<String> urls;
    private volatile boolean running;

    public ConnectThread(String url, ConnectCallback callback) {
        this.currentUrl = url;
        this.callback = callback;
        this.urls = new ArrayList<String>() {{
            add(url);
        }};
        threadName = "InAppConnectThread";
    }

    @Override
    public void doRun() {
        running = true;
        HttpURLConnection connection = null;
        try {
            int fileSize = 0;
            // Set once any 200 response carries "Accept-Ranges: bytes" and never cleared for later
            // URLs.
            boolean rangeSupported = false;
            int responseCode = 0;
            boolean success = false;

            for (String urlStr : urls) {
                currentUrl = urlStr;
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                responseCode = JPushNetworkBridge.httpUrlConnectionGetResponseCode(connection);
                int contentLength = connection.getContentLength();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String acceptRanges = connection.getHeaderField("Accept-Ranges");
                    if ("bytes".equals(acceptRanges)) {
                        rangeSupported = true;
                    }
                    fileSize += contentLength;
                    success = true;
                    Logger.d("InAppConnectThread", "downloadUrl: " + currentUrl + ", connect success, fileSize: " + fileSize + ", isSupportRange: " + rangeSupported);
                } else {
                    success = false;
                    Logger.w("InAppConnectThread", "InAppConnectThread==>run()#####" + currentUrl + "*****" + "server error: " + responseCode);
                    break;
                }
            }
            // With the single URL, a 200 answer with Content-Length 5000 and Accept-Ranges bytes
            // gives onSuccess(true, 5000), while a 404 gives onFailure("server error: 404").
            if (callback != null) {
                if (!success) {
                    callback.onFailure("server error: " + responseCode);
                } else {
                    callback.onSuccess(rangeSupported, fileSize);
                }
            }

        } catch (Throwable t) {
            // Malformed URLs, I/O failures and timeouts land here and are reported with the
            // exception message, which can be null.
            Logger.w("InAppConnectThread", "connect url: " + currentUrl + ", exception: " + t.getMessage());
            running = false;

            if (callback != null) {
                callback.onFailure(t.getMessage());
            }
        } finally {
            running = false;
            if (connection != null) {
                JPushNetworkBridge.httpUrlConnectionDisconnect(connection);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * doRun checks no interrupt flag itself, so this does not stop a connect or read that is
     * already blocking.
     */
    public void cancel() {
        interrupt();
    }

    // the connect result callback
    interface ConnectCallback {
        void onSuccess(boolean rangeSupported, int fileSize);

        void onFailure(String errStr);
    }
}
