/*
 * Response that also keeps the raw server text as body, equal to message.
 */
package ybad;

/**
 * 支付服务器返回的应答，body 是 JSON：{"code", "message"}
 */
public class SuccessResponse extends Response {
    public final String body;

    SuccessResponse(String body) {
        super(body);
        this.body = body;
    }
}
