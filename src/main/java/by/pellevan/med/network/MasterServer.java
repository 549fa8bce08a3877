/*
 * Sends the SDK's server calls (hello, RTB hello and notifications, waterfall batches, GDPR
 * consent changes and report tracking) as JSON bodies to a backend list chosen once in the
 * constructor from Mode. Each body starts from prepareRequest, which adds the app key and the
 * player object, and then the specific builder adds its own fields. Hello and waterfall calls go
 * through queryBackends, which can fall back to later backends, and then through a parser and
 * _wrap. The other calls go straight to the first backend. Error reporting is attached to each
 * future as a separate branch whose result is not returned to the caller.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.JsonReport;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.rtb.RtbAuctionFinishedStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public final class MasterServer implements ServerInterface {
    /**
     * prepareRequest reads the app key and the player data from here for every request body.
     */
    private final ServerInterface.RequestDataSource _clientData;
    private final Registry _registry;
    private final WrapNetworkErrors _wrap = new WrapNetworkErrors();
    /**
     * Reports to the server log and is used on every call except sendReports, which uses
     * _consoleReport. _consoleReport has no server log, so its failures are logged only to the
     * console.
     */
    private final ReportNetworkErrors _report;
    private final ReportNetworkErrors _consoleReport = new ReportNetworkErrors();
    private final HelloResponseParser _parseHelloResponse;
    private final ParseRtbHelloResponse _parseRtbHelloResponse = new ParseRtbHelloResponse();
    private final ParseGdprResponse _parseGdprResponse = new ParseGdprResponse();
    private final WaterfallResponseParser _parseWaterfallResponse;
    /**
     * Set once in the constructor. Both factory methods return a one-element list, so index 0
     * always exists and queryBackends has no second backend to fall back to.
     */
    private final List<ServerBackend> _backends;

    public MasterServer(RequestDataSource clientData, ServerLog serverLog, Registry registry) {
        _clientData = clientData;
        _registry = registry;
        _report = new ReportNetworkErrors(serverLog);
        _parseHelloResponse = new HelloResponseParser(serverLog);
        _parseWaterfallResponse = new WaterfallResponseParser(serverLog);
        // Dev mode uses the development host with the configured test country applied. Otherwise
        // the production host is used.
        if (Mode.useDevServer()) {
            _backends = createDevBackends(registry);
        } else {
            _backends = createProdBackends(registry);
        }
    }

    private static List<ServerBackend> createDevBackends(Registry registry) {
        OkHttpServer devServer = new OkHttpServer("https://devapi.mediation.example", registry);
        String testCountry = Mode.getTestCountry();
        ServerBackend backend = devServer.withTestCountry(testCountry);

        return Collections.singletonList(backend);
    }

    private static List<ServerBackend> createProdBackends(Registry registry) {
        ServerBackend server = new OkHttpServer("https://api.mediation.example", registry);

        return Collections.singletonList(server);
    }

    /**
     * Goes straight to the first backend, with no fallback. The reply counts as granted only if
     * ParseGdprResponse finds a player key, and a failure yields false.
     */
    private Future<Boolean> grantGdprConsent() {
        String request = grantGdprConsentRequest();
        Future<JsonObject> future = _backends.get(0).request("app/grant_gdpr", request);
        // The reporting branch's future is dropped. The caller gets the parser's chain, built on
        // the same request future.
        future.then(_report.<JsonObject>errors());
        return future.then(_parseGdprResponse);
    }

    private String grantGdprConsentRequest() {
        return prepareRequest().toString();
    }

    private String helloRequest() {
        return prepareRequest().toString();
    }

    private String helloRtbRequest(JsonObject clientRequest) {
        JsonObject json = prepareRequest();
        json.add("rtb", clientRequest);
        return json.toString();
    }

    private String jsonReport(List<JsonReport> reports) {
        JsonObject json = prepareRequest();
        JsonArray array = new JsonArray();
        for (JsonReport report : reports) {
            array.add(report.toJson());
        }
        json.add("reports", array);
        return json.toString();
    }

    /**
     * Builds a new object on each call, so a builder can add fields to it without affecting any
     * other request.
     */
    private JsonObject prepareRequest() {
        JsonObject json = new JsonObject();
        JsonObject player = _clientData.getPlayer().toJson();

        json.addProperty("appKey", _clientData.getAppKey());
        json.add("player", player);

        return json;
    }

    /**
     * Requests location from the backend at index. On failure it retries with the next backend
     * while one remains and connectivity reports a connection. The first failure is the one kept:
     * at index 0 previousException is null, so e is that failure and is passed down, and each
     * later step replaces its own error with it. For example, with two backends failing with A and
     * then B, the chain rejects with A. With the single backend built here, a failure is rejected
     * at once.
     */
    private Future<JsonObject> queryBackends(final String location, final String json, final int index, final Exception previousException) {
        if (index >= _backends.size()) {
            throw new IllegalArgumentException("index >= _backends.size()");
        }

        ServerBackend backend = _backends.get(index);
        Future<JsonObject> result = backend.request(location, json);
        return result.recover(new Recovering<Exception, JsonObject>(Exception.class) {
            @Override
            public Result<JsonObject> recover(Exception e) {
                int nextIndex = index + 1;
                if (null != previousException) {
                    e = previousException;
                }

                // Stops at the last backend or when there is no connection, and in either case
                // rejects with the kept error.
                if (nextIndex < _backends.size() && _registry.connectivity.isConnected()) {
                    return tailRec(queryBackends(location, json, nextIndex, e));
                } else {
                    return reject(e);
                }
            }
        });
    }

    private Future<Boolean> revokeGdprConsent() {
        String request = revokeGdprConsentRequest();
        Future<JsonObject> future = _backends.get(0).request("app/deny_gdpr", request);
        future.then(_report.<JsonObject>errors());
        return future.then(_parseGdprResponse);
    }

    private String revokeGdprConsentRequest() {
        return prepareRequest().toString();
    }

    private String rtbNoWinnerRequest(final String sId) {
        final JsonObject json = prepareRequest();
        JsonObject rtbAuction = new JsonObject();

        rtbAuction.addProperty("sid", sId);
        rtbAuction.addProperty("status", RtbAuctionFinishedStatus.NoAdsLoaded.getCode());

        json.add("rtbAuction", rtbAuction);
        return json.toString();
    }

    /**
     * Sends the Completed status with the winning line item's id and CPM. winner must be non-null,
     * or getId throws NullPointerException.
     */
    private String rtbWinnerRequest(final String sId, final LineItem winner) {
        final JsonObject json = prepareRequest();
        JsonObject rtbAuction = new JsonObject();

        rtbAuction.addProperty("sid", sId);
        rtbAuction.addProperty("status", RtbAuctionFinishedStatus.Completed.getCode());
        rtbAuction.addProperty("winLineItemSid", winner.getId());
        rtbAuction.addProperty("winCPM", winner.getCpm());
        json.add("rtbAuction", rtbAuction);
        return json.toString();
    }

    /**
     * Packs every waterfall request into one array so that a single batch call covers them all. An
     * empty list sends an empty array.
     */
    private String waterfallRequests(List<WaterfallRequest> waterfalls) {
        final JsonObject json = prepareRequest();
        final JsonArray array = new JsonArray();
        for (WaterfallRequest r : waterfalls) {
            array.add(r.toJson());
        }
        json.add("waterfalls", array);
        return json.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Parsers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    final static class ParseGdprResponse extends Mapping<JsonObject, Boolean> {
        /**
         * A reply counts as success only if it carries a player key. recover maps any failure to
         * false.
         */
        @Override
        public Result<Boolean> map(JsonObject data) {
            return result(data.has("player"));
        }

        @Override
        public Result<Boolean> recover(Exception e) {
            return result(false);
        }
    }

    final static class ParseRtbHelloResponse extends Mapping<JsonObject, Boolean> {
        /**
         * Any reply maps to true, whatever its content, and a failure maps to false.
         */
        @Override
        public Result<Boolean> map(JsonObject data) {
            return result(true);
        }

        @Override
        public Result<Boolean> recover(Exception e) {
            return result(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of ServerInterface
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Future<Boolean> changeGdprConsent(boolean consent) {
        // true grants consent through app/grant_gdpr and false revokes it through app/deny_gdpr.
        // Neither path uses backend fallback.
        if (consent) {
            return grantGdprConsent();
        } else {
            return revokeGdprConsent();
        }
    }

    @Override
    public Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> waterfalls) {
        String request = waterfallRequests(waterfalls);
        // Queries with fallback from index 0, parses the reply, then passes failures through
        // _wrap. Reporting is attached after _wrap, so it sees the wrapped result.
        Future<WaterfallResponse> future = queryBackends("app/waterfall/batch_get", request, 0, null)
                .then(_parseWaterfallResponse)
                .recover(_wrap.<WaterfallResponse>errors());
        future.then(_report.<WaterfallResponse>errors());
        return future;
    }

    @Override
    public Future<HelloResponse> hello() {
        String request = helloRequest();
        // Uses the same pipeline as getWaterfalls, with the hello parser in place of the waterfall
        // parser.
        Future<HelloResponse> future = queryBackends("app/hello", request, 0, null)
                .then(_parseHelloResponse)
                .recover(_wrap.<HelloResponse>errors());
        future.then(_report.<HelloResponse>errors());
        return future;
    }

    @Override
    public Future<Boolean> helloRtb(JsonObject tokens) {
        String request = helloRtbRequest(tokens);
        // Sends the client's token object under the rtb key, to the first backend only.
        Future<JsonObject> future = _backends.get(0).request("app/rtb/hello", request);
        future.then(_report.<JsonObject>errors());
        return future.then(_parseRtbHelloResponse);
    }

    @Override
    public void notifyRtbNoWinner(final String sId) {
        String request = rtbNoWinnerRequest(sId);
        // Nothing is returned, so a failure shows up only through the error report.
        Future<JsonObject> future = _backends.get(0).request("app/rtb/notify", request);
        future.then(_report.<JsonObject>errors());
    }

    @Override
    public void notifyRtbWinner(final String sId, final LineItem winner) {
        String request = rtbWinnerRequest(sId, winner);
        Future<JsonObject> future = _backends.get(0).request("app/rtb/notify", request);
        future.then(_report.<JsonObject>errors());
    }

    @Override
    public void sendReports(List<JsonReport> reportQueue) {
        String request = jsonReport(reportQueue);
        // Failures are logged to the console rather than to the server log.
        Future<JsonObject> future = _backends.get(0).request("app/report/track", request);
        future.then(_consoleReport.<JsonObject>errors());
    }
}
