/*
 * Starts one order-status query attempt. Attempt 0 is sent at once, later attempts after 300 ms,
 * and each reports to a new PayResponseListener.
 */
package ybad;

import com.yb.pay.listener.PayListener;

/**
 * 支付渠道：在支付服务器查询一次订单状态，重试前先等一会儿
 */
final class PayChannel {
    static final long RETRY_DELAY_MILLIS = 300;

    static void retryPay(PayChannel host, PayParams order, PayListener listener, int attempt) {
        PayRequest request = new PayRequest(order, attempt == 0 ? 0 : RETRY_DELAY_MILLIS);
        request.callback = new PayResponseListener(host, attempt, listener, order);
        request.send();
    }
}
