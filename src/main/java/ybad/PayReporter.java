/*
 * Reports payment events; only track sends anything, an analytics event carrying the order amount.
 */
package ybad;

import com.umeng.analytics.MobclickAgent;

public class PayReporter {
    public static void reportSuccess(int e) {}

    public static void reportFailure(int e) {}

    public static void track(String event, PayParams payParams) {
        MobclickAgent.onEvent(AdManager.getContext(), event, payParams.amount);
    }
}
