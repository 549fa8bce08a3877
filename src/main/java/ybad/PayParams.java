/*
 * Order data that Gson serializes, private returnUrl included, as the query's JSON body.
 */
package ybad;

/**
 * 支付订单：amount 是商品编码（如 "vip"、"gb_vip"），失败时 returnUrl 记下失败信息
 */
public class PayParams {
    public String amount;
    public String notifyUrl;
    private String returnUrl;

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }
}
