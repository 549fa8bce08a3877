/*
 * Stand-in for the mediation server that by.pellevan.med.network.MasterServer talks to (the
 * seven app/... endpoints). A small JDK HTTP server on 127.0.0.1 that computes every answer from
 * the request and its data file (stubs/medserver/data.json): app keys, each network's init
 * config, the downstream config and the waterfalls. It keeps, per player idfv, the GDPR consent
 * and the RTB tokens it was sent, and keeps and prints the reports and RTB notices it receives.
 * Started in-process with start(...), as MedExample and the tests do.
 */
package by.pellevan.med.stubs.medserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MedServer {
    private final JsonObject _data;
    private final HttpServer _server;
    private final PrintStream _out;
    private final Map<String, JsonObject> _consents = new HashMap<>();
    private final Map<String, JsonObject> _rtbTokens = new HashMap<>();
    private final List<JsonObject> _reports = new ArrayList<>();
    private final List<JsonObject> _rtbNotices = new ArrayList<>();
    private final List<String> _received = new ArrayList<>();
    private int _nextAuction = 1;

    private MedServer(JsonObject data, int port, PrintStream out) throws IOException {
        _data = data;
        _out = out;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/app/", this::handle);
        _server.start();
    }

    public static MedServer start(String dataFile, int port, PrintStream out) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new MedServer(JsonParser.parseString(text).getAsJsonObject(), port, out);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * "endpoint appKey" of every request, in arrival order.
     */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(_received);
    }

    public synchronized List<JsonObject> getReports() {
        return new ArrayList<>(_reports);
    }

    public synchronized List<JsonObject> getRtbNotices() {
        return new ArrayList<>(_rtbNotices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                answer = answer(endpoint, request);
            }
        } catch (RuntimeException e) {
            answer = error("bad request: " + e);
        }
        if (answer.has("error")) {
            status = 400;
        }
        _out.println("[medserver] " + endpoint + " -> " + status + " " + abbreviate(answer.toString()));
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonObject answer(String endpoint, JsonObject request) {
        String appKey = request.has("appKey") && !request.get("appKey").isJsonNull() ? request.get("appKey").getAsString() : null;
        _received.add(endpoint + " " + appKey);
        JsonObject app = appKey == null ? null : _data.getAsJsonObject("apps").getAsJsonObject(appKey);
        if (app == null) {
            return error("unknown app key " + appKey);
        }
        JsonObject player = request.getAsJsonObject("player");
        String idfv = player.get("idfv").getAsString();
        switch (endpoint) {
            case "app/hello": {
                JsonObject answer = new JsonObject();
                answer.add("player", playerAnswer(player));
                answer.add("networks", app.has("networks") ? app.get("networks") : new JsonObject());
                answer.add("downstream", app.has("downstream") ? app.get("downstream") : new JsonObject());
                return answer;
            }
            case "app/waterfall/batch_get": {
                JsonArray waterfalls = new JsonArray();
                for (JsonElement element : request.getAsJsonArray("waterfalls")) {
                    waterfalls.add(waterfall(app, element.getAsJsonObject().get("id").getAsString(), idfv));
                }
                JsonObject answer = new JsonObject();
                answer.add("waterfalls", waterfalls);
                return answer;
            }
            case "app/grant_gdpr":
            case "app/deny_gdpr": {
                long ts = player.get("gdprConsentTs").getAsLong();
                JsonObject consent = new JsonObject();
                consent.addProperty("gdprConsent", endpoint.equals("app/grant_gdpr") ? 1 : 2);
                consent.addProperty("gdprConsentTs", ts > 0 ? ts : System.currentTimeMillis());
                _consents.put(idfv, consent);
                _out.println("[medserver] consent of " + idfv + " stored: " + consent);
                JsonObject answer = new JsonObject();
                answer.add("player", playerAnswer(player));
                return answer;
            }
            case "app/rtb/hello": {
                _rtbTokens.put(idfv, request.getAsJsonObject("rtb"));
                _out.println("[medserver] rtb tokens of " + idfv + ": " + request.get("rtb"));
                return new JsonObject();
            }
            case "app/rtb/notify": {
                _rtbNotices.add(request.getAsJsonObject("rtbAuction"));
                _out.println("[medserver] rtb auction result: " + request.get("rtbAuction"));
                return new JsonObject();
            }
            case "app/report/track": {
                for (JsonElement report : request.getAsJsonArray("reports")) {
                    _reports.add(report.getAsJsonObject());
                    _out.println("[medserver] report: " + report);
                }
                return new JsonObject();
            }
            default:
                return error("unknown endpoint " + endpoint);
        }
    }

    /**
     * GDPR applies when the country of the player's locale (lang_COUNTRY) is listed in the data's
     * gdprCountries; the consent is the last one stored for the player's idfv.
     */
    private JsonObject playerAnswer(JsonObject player) {
        String locale = player.get("locale").getAsString();
        String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "";
        boolean applicable = false;
        for (JsonElement c : _data.getAsJsonArray("gdprCountries")) {
            applicable |= c.getAsString().equalsIgnoreCase(country);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("gdprApplicable", applicable);
        answer.addProperty("country", country);
        JsonObject consent = _consents.get(player.get("idfv").getAsString());
        answer.addProperty("gdprConsent", consent == null ? 0 : consent.get("gdprConsent").getAsInt());
        answer.addProperty("gdprConsentTs", consent == null ? 0 : consent.get("gdprConsentTs").getAsLong());
        return answer;
    }

    /**
     * The waterfall's line items in LineItem.fromJsonUnsafe's form. An item with "rtbToken" is an
     * RTB item: it goes only to a player whose last app/rtb/hello carried that token key, and its
     * presence opens an auction whose sid comes with the waterfall.
     */
    private JsonObject waterfall(JsonObject app, String id, String idfv) {
        JsonObject source = app.getAsJsonObject("waterfalls").getAsJsonObject(id);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        if (source == null) {
            answer.addProperty("error", "unknown waterfall " + id);
            return answer;
        }
        answer.add("adType", source.get("adType"));
        answer.addProperty("walkStrategy", source.has("walkStrategy") ? source.get("walkStrategy").getAsString() : "Sequential");
        JsonObject tokens = _rtbTokens.get(idfv);
        JsonArray items = new JsonArray();
        boolean auction = false;
        for (JsonElement element : source.getAsJsonArray("lineItems")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (item.has("rtbToken")) {
                if (tokens == null || !tokens.has(item.get("rtbToken").getAsString())) {
                    continue;
                }
                item.remove("rtbToken");
                auction = true;
            }
            items.add(item);
        }
        answer.add("lineItems", items);
        if (auction) {
            answer.addProperty("rtbAuctionSid", "auction-" + (_nextAuction++));
        }
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
