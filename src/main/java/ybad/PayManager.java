/*
 * Static pay facade. pay() tells the handler the order has started, then sends attempt 0 through
 * the shared channel. The three package methods send a fixed command string to the game.
 */
package ybad;

import com.yb.adsdk.polybridge.SDKBridge;
import com.yb.pay.listener.PayListener;

/**
 * 支付入口：发起订单、支付图标计时；VIP、付费用户和隐藏支付图标交给游戏（SDKBridge）
 */
public final class PayManager {
    /** 游戏的支付监听，只收到成功和失败 */
    public static PayListener payListener;

    private static final PayCallbackHandler handler = new PayCallbackHandler();
    private static final PayChannel channel = new PayChannel();

    public static void pay(PayParams order) {
        // The handler is told about the order before the first query goes out.
        handler.onPayStart(order);
        // Attempt 0 means no delay before the query.
        PayChannel.retryPay(channel, order, handler, 0);
    }

    /** 支付图标显示 millis 毫秒后隐藏；在UI线程调用 */
    public static void startPayIconTimer(long millis) {
        new TimeoutTimer(millis, 1000).start();
    }

    static void runEnableVip() {
        SDKBridge.sendToGame("enableVip");
    }

    static void activatePayUser() {
        SDKBridge.sendToGame("activatePayUser");
    }

    static void hidePayIcon() {
        SDKBridge.sendToGame("hidePayIcon");
    }
}
