/*
 * Pay-server answer holding one final message, also used as the error value.
 */
package ybad;

/**
 * 支付服务器的应答；没有应答时 message 说明原因
 */
public class Response {
    public final String message;

    Response(String message) {
        this.message = message;
    }
}
