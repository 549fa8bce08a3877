/*
 * Turns the outcome of one numbered payment attempt into PayListener callbacks or a new attempt
 * via PayChannel.retryPay. Only attempt 0 reports the request, so retries don't repeat it.
 * Failures pass the message on and, if a Unity activity exists, show it as a toast on the UI
 * thread. Replies with code 0 succeed, codes 1 and 2 always retry, and unknown codes fail.
 */
package ybad;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yb.adsdk.polybridge.SDKBridge;
import com.yb.adsdk.polyutils.LogUtil;
import com.yb.pay.listener.PayListener;

class PayResponseListener implements ResponseListener {

    final PayChannel host;
    final int attempt;
    final PayListener listener;
    final PayParams order;

    PayResponseListener(PayChannel host, int attempt, PayListener listener, PayParams order) {
        this.host = host;
        this.attempt = attempt;
        this.listener = listener;
        this.order = order;
    }

    /**
     * Called through runOnUiThread, since Android toasts need the UI thread.
     */
    private static void showToast(Response response) {
        LogUtil.exShowToast(SDKBridge.getUnityPlayerActivity(), response.message);
    }

    @Override
    public void notifyRequest() {
        if (attempt == 0) {
            listener.onPayRequest(order);
        }
    }

    @Override
    public void notifyFailure(Response response) {
        listener.onPayFailure(order, response.message);
        if (SDKBridge.getUnityPlayerActivity() != null) {
            SDKBridge.getUnityPlayerActivity().runOnUiThread(() -> showToast(response));
        }
    }

    @Override
    public void handleResponse(Response response) {
        // Expects a SuccessResponse whose body is a JSON object with code and message fields;
        // anything else throws here.
        SuccessResponse resp = (SuccessResponse) response;
        JsonObject json = JsonParser.parseString(resp.body).getAsJsonObject();
        String code = json.get("code").getAsString();
        String message = json.get("message").getAsString();
        LogUtil.d("num:" + attempt + "\nresponse:" + resp.body);
        // Retries carry the next attempt number, so a reply to attempt 1 retries as attempt 2.
        int next = attempt + 1;

        if ("0".equals(code)) {
            listener.onPaySuccess(order);
        } else if ("1".equals(code)) {
            PayChannel.retryPay(host, order, listener, next);
        } else if ("2".equals(code)) {
            PayChannel.retryPay(host, order, listener, next);
        } else if ("3".equals(code)) {
            // Code 3 allows three attempts (0, 1, 2); a code-3 reply to attempt 2 or later fails
            // with the server message.
            if (next >= 3) {
                listener.onPayFailure(order, message);
            } else {
                PayChannel.retryPay(host, order, listener, next);
            }
        } else {
            listener.onPayFailure(order, message);
        }
    }
}
