/*
 * Handles payment events from the pay SDK. Each event is first sent to PayReporter under its own
 * event name and logged. Failure and success are then forwarded to PayManager.payListener if one
 * is set. On success it also runs PayManager.runEnableVip for the vip products and activates the
 * pay user, and all of this happens before the outside listener hears of it.
 */
package ybad;

import com.yb.adsdk.polyutils.LogUtil;
import com.yb.pay.listener.PayListener;

/**
 * 支付回调监听
 */
final class PayCallbackHandler implements PayListener {

    @Override
    public void onPayFailure(PayParams payParams, String errorMessage) {
        // Puts the error message into the returnUrl field so the failure report that follows
        // carries it.
        payParams.setReturnUrl(errorMessage);
        PayReporter.track("trackPayFail", payParams);
        LogUtil.d("支付失败:" + errorMessage);
        if (PayManager.payListener != null) {
            PayManager.payListener.onPayFailure(payParams, errorMessage);
        }
    }

    @Override
    public void onPayRequest(PayParams payParams) {
        PayReporter.track("trackPayFinish", payParams);
        LogUtil.d("外部支付发起");
    }

    @Override
    public void onPayStart(PayParams payParams) {
        PayReporter.track("trackPayStart", payParams);
        LogUtil.d("内部支付发起");
    }

    @Override
    public void onPaySuccess(PayParams payParams) {
        PayReporter.track("trackPaySuccess", payParams);
        LogUtil.d("支付成功!");
        LogUtil.d(payParams.amount);
        LogUtil.d(payParams.notifyUrl);
        // amount holds a product name here; the values vip and gb_vip turn VIP on.
        if (payParams.amount.equals("vip") || payParams.amount.equals("gb_vip")) {
            PayManager.runEnableVip();
        }
        PayManager.activatePayUser();
        if (PayManager.payListener != null) {
            PayManager.payListener.onPaySuccess(payParams);
        }
    }
}
