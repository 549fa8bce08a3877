// Stand-in for the pay SDK's listener interface: the four callbacks of an order.
package com.yb.pay.listener;

import ybad.PayParams;

public interface PayListener {
    void onPayStart(PayParams payParams);

    void onPayRequest(PayParams payParams);

    void onPaySuccess(PayParams payParams);

    void onPayFailure(PayParams payParams, String errorMessage);
}
