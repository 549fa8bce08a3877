/*
 * One request per attempt: callback must be set before send(), which calls it first. The query
 * runs on a worker thread. It ends the Task with a result on HTTP 200, or with an error Response
 * when the property is unset, the status is not 200, or I/O or the sleep is cut short.
 */
package ybad;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 一次订单状态查询：先告诉 callback 请求已发起，再把订单（JSON）发到支付服务器（地址取系统属性
 * ybad.pay.url），在 ThreadPools 的工作线程上完成 Task，由 PayRequestContinuation 交给 callback。
 */
final class PayRequest {
    static final String URL_PROPERTY = "ybad.pay.url";

    ResponseListener callback;
    AvailabilityCheck availability;
    private final PayParams order;
    private final long delayMillis;

    PayRequest(PayParams order, long delayMillis) {
        this.order = order;
        this.delayMillis = delayMillis;
    }

    void send() {
        callback.notifyRequest();
        Task<Response> query = new Task<>();
        // The continuation is attached before the query is queued; Task also runs one that is
        // attached after completion.
        query.continueWith(new PayRequestContinuation(this));
        ThreadPools.getWorkerPool().execute(() -> query(query));
    }

    private void query(Task<Response> task) {
        // Read on every attempt, so a property set between retries takes effect.
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            task.setError(new Response("pay server not set (" + URL_PROPERTY + ")"));
            return;
        }
        try {
            // The delay runs on the worker thread: 0 for attempt 0, 300 ms for retries.
            Thread.sleep(delayMillis);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read limits are 5 s each; a timeout is an IOException and ends as an
            // error Response.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The request body stream is closed before getResponseCode, which waits for the
            // server's reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(order).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, is an error, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                task.setError(new Response("pay server: HTTP " + code));
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is decoded as UTF-8; the SuccessResponse's message equals the
                // body.
                task.setResult(new SuccessResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (IOException | InterruptedException e) {
            task.setError(new Response("pay server: " + e));
        }
    }
}
