package cn.jpush.android.helper;

import android.content.Context;

public class ReportHelper {

    /**
     * Reports a status code for a message (content id), e.g. 1275 web install started, 1274 failed.
     */
    public static void reportStatus(String contentId, int code, Context context) {
        Logger.d("ReportHelper", "report status, contentId: " + contentId + ", code: " + code);
    }
}
