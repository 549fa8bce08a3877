package cn.jpush.example;

import android.app.Activity;
import android.os.Bundle;

import cn.jpush.android.inapp.DownloadTask;

/**
 * Downloads the APK named by the "url" extra through DownloadTask and prints what it reports;
 * when the download is complete, DownloadTask has started the installer.
 */
public class ApkDownloadActivity extends Activity implements DownloadTask.Listener {
    public DownloadTask task;
    private long lastTenth = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = new DownloadTask(this, getIntent().getStringExtra("url"), "demo.apk", this);
        task.start();
    }

    @Override
    public void onProgress(long downloaded, int fileSize) {
        if (downloaded * 10 / fileSize != lastTenth) {
            lastTenth = downloaded * 10 / fileSize;
            System.out.println("progress: " + downloaded + " / " + fileSize + " bytes");
        }
    }

    @Override
    public void onFinished(int status, String errorStr) {
        System.out.println(status == 7 ? "completed: " + task.filePath()
                : status == 6 ? "cancelled" : "error: " + errorStr);
    }
}
