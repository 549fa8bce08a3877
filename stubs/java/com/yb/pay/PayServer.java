// Stand-in for the pay (billing) server that an order's status is asked of. It binds 127.0.0.1,
// reads the order (the JSON PayRequest posts) and answers unpaid: {"code":"3","message":...}. It
// never answers paid.
package com.yb.pay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PayServer {
    private final HttpServer server;

    /** Binds 127.0.0.1 on a free port; call start(). */
    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/order", this::answer);
    }

    /** Starts serving and gives the order address (for the ybad.pay.url property). */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/order";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement amount = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("amount");
            reply.addProperty("code", "3");
            reply.addProperty("message", "order " + amount.getAsString() + " is not paid");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
