/*
 * Callbacks that a pay query reports to; notifyRequest comes at send.
 */
package ybad;

/**
 * 支付请求的回调
 */
interface ResponseListener {
    void notifyRequest();

    void notifyFailure(Response response);

    void handleResponse(Response response);
}
