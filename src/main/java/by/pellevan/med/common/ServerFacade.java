/*
 * Places retry and give-up rules around the server interface for config (hello) fetches, waterfall
 * fetches and GDPR consent delivery. Each request returns a Future. On failure, recover adds the
 * elapsed time to a running total and retries through delay, either until a give-up budget is
 * reached or without limit when the budget is NEVER. A waterfall fetch first completes a hello
 * unless a hello has already succeeded. The consent state to deliver is stored in the config
 * cache, and init can send it again after a restart.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.JsonReport;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.HelloResponse;
import by.pellevan.med.network.MasterServer;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.network.ServerInterface;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServerFacade {
    /**
     * Wait between retries when the app isn't in the foreground.
     */
    private static final long BACKGROUND_RETRY_INTERVAL = 5000;
    /**
     * Give-up budget used whenever cached data already exists.
     */
    private static final int DEFAULT_SERVER_TIMEOUT_MILLIS = 2500;
    private static final long FOREGROUND_RETRY_INTERVAL = 1500;
    private static final long GDPR_CONSENT_RETRY_MS = 10000;
    private static final String keyGdprDeliveryStatus = "gdprDeliveryStatus";
    /**
     * Budget value that means retry without limit.
     */
    private static final int NEVER = -1;
    /**
     * Under a NEVER budget, retries run back to back until this much time has been counted, and
     * are spaced out after that.
     */
    private static final int START_DELAY_REQUESTS_AFTER_MS = 20000;
    private final Registry _registry;
    private final ServerInterface _serverInterface;
    /**
     * Set by a successful hello and not cleared in this class. Once set, waterfall fetches skip
     * the preceding hello.
     */
    private boolean _connectedToServer = false;
    /**
     * Only gates start-up logging. It is cleared when a hello succeeds or is given up.
     */
    private boolean _fetchingInitialConfig = false;
    private boolean _gdprConsistencyChecked = false;

    public enum FetchResult {
        Cache,
        Server
    }

    public ServerFacade(RequestDataSource dataSource, ServerLog serverLog, Registry registry) {
        _registry = registry;
        _serverInterface = new MasterServer(dataSource, serverLog, registry);
    }

    /**
     * With cached configs, one hello is tried and a failure falls back to Cache. Without them,
     * hello is retried until it succeeds.
     */
    public Future<FetchResult> fetchInitialConfigs() {
        _fetchingInitialConfig = true;
        if (_registry.config.hasInitialConfigs()) {
            if (Mode.isStartLogEnabled()) {
                _registry.serverLog.logEvent("fetchInitialConfigs once");
            }
            return _serverInterface.hello().then(new Mapping<HelloResponse, FetchResult>() {
                @Override
                public Result<FetchResult> map(HelloResponse response) {
                    cacheHelloResponse(response);
                    return result(FetchResult.Server);
                }

                @Override
                public Result<FetchResult> recover(Exception e) {
                    giveupHello();
                    return result(FetchResult.Cache);
                }
            });
        } else {
            if (Mode.isStartLogEnabled()) {
                _registry.serverLog.logEvent("fetchInitialConfigs - never give up");
            }
            return fetchServerConfigs(NEVER);
        }
    }

    public Future<FetchResult> fetchServerConfigs() {
        // Example: with cached configs the hello retries for about 2500 ms of counted time,
        // otherwise it retries without limit.
        return fetchServerConfigs(_registry.config.hasInitialConfigs() ? DEFAULT_SERVER_TIMEOUT_MILLIS : NEVER);
    }

    public Future<FetchResult> fetchWaterfalls(SayMedConfig config) {
        List<String> waterfallIds = config.getWaterfalls();
        // Each configured waterfall id becomes an initial request.
        ArrayList<WaterfallRequest> waterfallRequests = new ArrayList<>(waterfallIds.size());
        for (String id: waterfallIds) {
            waterfallRequests.add(WaterfallRequest.initial(id));
        }

        return fetchWaterfalls(waterfallRequests);
    }

    public void grantGdprConsent() {
        // The pending retry and connectivity callback are dropped first. ShouldGrant is stored
        // before sending, so an undelivered grant can be sent again after a restart.
        stopGdprDeliveryRoutine();
        setGdprConsentDelivered(GdprDeliveryStatus.ShouldGrant);
        _changeGdprConsentOp.run();
    }

    public Future<Boolean> helloRtb(JsonObject tokens) {
        return _serverInterface.helloRtb(tokens);
    }

    public void init() {
        // Replays a stored grant or revoke, unless the mode clears consent on start.
        if (!Mode.clearGdprConsentOnStart()) {
            loadGdprDeliveryStatus();
        }
    }

    public void notifyRtbNoWinner(String json) {
        _serverInterface.notifyRtbNoWinner(json);
    }

    public void notifyRtbWinner(String json, LineItem winner) {
        _serverInterface.notifyRtbWinner(json, winner);
    }

    public void revokeGdprConsent() {
        stopGdprDeliveryRoutine();
        setGdprConsentDelivered(GdprDeliveryStatus.ShouldRevoke);
        _changeGdprConsentOp.run();
    }

    public void sendReports(List<JsonReport> reports) {
        _serverInterface.sendReports(reports);
    }

    /*
     * Private
     */

    private void cacheHelloResponse(HelloResponse response) {
        if (_fetchingInitialConfig && Mode.isStartLogEnabled()) {
            _registry.serverLog.logEvent("ServerFacade.cacheHelloResponse");
        }
        // Config and privacy are updated before initManager is told, so onConfigUpdated sees the
        // new data.
        _fetchingInitialConfig = false;
        _connectedToServer = true;
        _registry.config.setPlayerData(response.getPlayerResponse(), response.getPlayerJson());
        _registry.config.setDownStreamConfig(response.getDownStreamConfig(), response.getDownStreamConfigJson());
        _registry.config.setInitConfigs(response.getNetworks());
        _registry.privacy.setPlayerData(response.getPlayerResponse(), response.getPlayerJson());
        _registry.initManager.onConfigUpdated();
    }

    private void cacheWaterfallResponse(WaterfallResponse response) {
        _registry.config.setWaterfalls(response);
        _registry.rtbManager.setWaterfalls(response);
    }

    /**
     * Runs at most once per instance and only logs, which doesn't block the request.
     */
    private void checkGdprConsistency() {
        if (_gdprConsistencyChecked) {
            return;
        }
        _gdprConsistencyChecked = true;

        Boolean isGdprApplicable = _registry.privacy.isGdprApplicable();
        if (isGdprApplicable == null) {
            _registry.serverLog.logError(-11, "Requesting server while privacy.isGdprApplicable status is unknown");
        } else if (isGdprApplicable && _registry.privacy.getCurrentGdprConsent() == UserGdprConsent.Unknown) {
            _registry.serverLog.logError(-11, "Requesting server while Gdpr is Applicable and consent status is Unknown");
        }
    }

    /**
     * Waits on the registry handler, then continues with the future that the callback returns.
     */
    private Future<FetchResult> delay(long millis, final Delayed delayed) {
        return Futures.delay(millis, _registry.handler).then(new Mapping<Void, FetchResult>() {
            @Override
            public Result<FetchResult> map(Void d) throws Exception {
                return tailRec(delayed.run());
            }
        });
    }

    private Future<FetchResult> delayFetchServerConfigs(final int giveupAfterMillis, final int timePassedMillis) {
        // Spacing depends on shouldDelayRequest. Without a delay, the retry starts at once.
        if (shouldDelayRequest(giveupAfterMillis, timePassedMillis)) {
            if (_fetchingInitialConfig && Mode.isStartLogEnabled()) {
                _registry.serverLog.logEvent(String.format(Locale.ENGLISH,  "delayFetchServerConfigs delay: %d, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                    getDelayBetweenRequests(),
                    giveupAfterMillis,
                    timePassedMillis,
                    _registry.connectivity.isConnected(),
                    _registry.lifecycle.isInForeground()));
            }
            return delay(getDelayBetweenRequests(), new Delayed() {
                @Override
                public Future<FetchResult> run() {
                    return recursiveFetchServerConfigs(giveupAfterMillis, timePassedMillis);
                }
            });
        } else {
            if (_fetchingInitialConfig && Mode.isStartLogEnabled()) {
                _registry.serverLog.logEvent(String.format(Locale.ENGLISH,  "delayFetchServerConfigs no delay, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                    giveupAfterMillis,
                    timePassedMillis,
                    _registry.connectivity.isConnected(),
                    _registry.lifecycle.isInForeground()));
            }
            return recursiveFetchServerConfigs(giveupAfterMillis, timePassedMillis);
        }
    }

    private Future<FetchResult> delayFetchWaterfalls(final List<WaterfallRequest> waterfalls, final int giveupAfterMillis, final int timePassedMillis) {
        if (shouldDelayRequest(giveupAfterMillis, timePassedMillis)) {
            return delay(getDelayBetweenRequests(), new Delayed() {
                @Override
                public Future<FetchResult> run() {
                    return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, timePassedMillis);
                }
            });
        } else {
            return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, timePassedMillis);
        }
    }

    private long getDelayBetweenRequests() {
        // 1500 ms in the foreground, 5000 ms otherwise.
        return _registry.lifecycle.isInForeground() ? FOREGROUND_RETRY_INTERVAL : BACKGROUND_RETRY_INTERVAL;
    }

    /**
     * Time spent offline isn't counted. Example: 1500 ms already counted plus an 800 ms attempt
     * while connected gives 2300. While offline it stays 1500.
     */
    private int getLatency(long requestStartedAtMs, int alreadyWastedMillis) {
        return alreadyWastedMillis + (_registry.connectivity.isConnected() ?
            (int)(SystemClock.uptimeMillis() - requestStartedAtMs) :
            0);
    }

    private void giveupHello() {
        if (_fetchingInitialConfig && Mode.isStartLogEnabled()) {
            _registry.serverLog.logEvent("ServerFacade.giveupHello");
        }
        _fetchingInitialConfig = false;
        _registry.initManager.onConfigUpdated();
    }

    private void loadGdprDeliveryStatus() {
        // A Delivered or missing value leaves nothing to send.
        String gdprDeliveryStatusString = _registry.config.getCache().getForClass(ServerFacade.class).getString(keyGdprDeliveryStatus);

        if (GdprDeliveryStatus.ShouldGrant.name().equals(gdprDeliveryStatusString)) {
            grantGdprConsent();
        } else if (GdprDeliveryStatus.ShouldRevoke.name().equals(gdprDeliveryStatusString)) {
            revokeGdprConsent();
        }
    }

    private Future<FetchResult> recursiveFetchServerConfigs(final int giveupAfterMillis, final int timePassedMillis) {
        // Uptime at the start of this attempt, used by getLatency when the attempt fails.
        final long started = SystemClock.uptimeMillis();
        return _serverInterface.hello().then(new Mapping<HelloResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(HelloResponse response) {
                cacheHelloResponse(response);
                return result(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception e) {
                if (_fetchingInitialConfig && Mode.isStartLogEnabled()) {
                    _registry.serverLog.logEvent("ServerFacade.recursiveFetchServerConfigs.recover");
                }

                // Example: a 2500 budget with 2300 counted retries, but 2600 gives up.
                int latencyMillis = getLatency(started, timePassedMillis);
                if (giveupAfterMillis == NEVER) {
                    return tailRec(delayFetchServerConfigs(giveupAfterMillis, latencyMillis));
                } else if (latencyMillis < giveupAfterMillis) {
                    return tailRec(delayFetchServerConfigs(giveupAfterMillis, latencyMillis));
                } else {
                    // Giving up still tells initManager, so start-up can go on with cached config.
                    giveupHello();
                    _registry.serverLog.logEvent("Using cached data");
                    return result(FetchResult.Cache);
                }
            }
        });
    }

    private Future<FetchResult> recursiveFetchWaterfalls(final List<WaterfallRequest> requests, final int giveupAfterMillis, final int timePassedMillis) {
        final long started = SystemClock.uptimeMillis();
        return _serverInterface.getWaterfalls(requests).then(new Mapping<WaterfallResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(WaterfallResponse response) {
                cacheWaterfallResponse(response);
                return result(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception e) {
                // Same budget rule as the hello retry, except that giving up here resolves to
                // Cache without further calls.
                int latencyMillis = getLatency(started, timePassedMillis);
                if (giveupAfterMillis == NEVER) {
                    return tailRec(delayFetchWaterfalls(requests, giveupAfterMillis, latencyMillis));
                } else if (latencyMillis < giveupAfterMillis) {
                    return tailRec(delayFetchWaterfalls(requests, giveupAfterMillis, latencyMillis));
                } else {
                    return result(FetchResult.Cache);
                }
            }
        });
    }

    private enum GdprDeliveryStatus {
        Delivered,
        ShouldGrant,
        ShouldRevoke
    }

    private void setGdprConsentDelivered(GdprDeliveryStatus gdprDeliveryStatus) {
        // Stored with apply, and the in-memory copy is updated at once for the delivery runnable.
        _registry.config.getCache().getForClass(ServerFacade.class).edit()
                .putString(keyGdprDeliveryStatus, gdprDeliveryStatus.name()).apply();
        _currentStatus = gdprDeliveryStatus;
    }

    private boolean shouldDelayRequest(int giveupAfterMillis, int timePassedMillis) {
        // && binds tighter than ||. The request is delayed whenever there is no connection, or
        // when the budget is NEVER and more than 20000 ms have been counted. Example: NEVER with
        // 21000 ms counted, in the foreground, waits 1500 ms.
        return giveupAfterMillis == NEVER && timePassedMillis > START_DELAY_REQUESTS_AFTER_MS || !_registry.connectivity.isConnected();
    }

    private void stopGdprDeliveryRoutine() {
        // Cancels both stages of a queued delivery, so only the newest status is in flight.
        _registry.handler.removeCallbacks(_changeGdprConsentOp);
        _registry.connectivity.forget(_changeGdprConsentOpWhenConnected);
    }

    /**
     * In-memory copy of the stored status. It stays null until a grant or revoke is set.
     */
    private GdprDeliveryStatus _currentStatus;

    private final Runnable _changeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            // Defers the send until connectivity reports a connection. Retries post this runnable
            // again.
            _registry.connectivity.runWhenConnected(_changeGdprConsentOpWhenConnected);
        }
    };

    private final Runnable _changeGdprConsentOpWhenConnected = new Runnable() {
        @Override
        public void run() {
            // Nothing is sent while the status is null or already Delivered.
            if (_currentStatus != null && _currentStatus != GdprDeliveryStatus.Delivered) {
                final GdprDeliveryStatus sent = _currentStatus;
                _serverInterface.changeGdprConsent(_currentStatus == GdprDeliveryStatus.ShouldGrant).then(new Mapping<Boolean, Void>() {
                    @Override
                    public Result<Void> map(Boolean reply) {
                        // The reply to a grant or revoke that a newer call replaced is dropped, so
                        // it can't mark the newer one delivered; that one has its own delivery.
                        if (sent != _currentStatus) {
                            return result();
                        }
                        if (reply != null && reply.booleanValue()) {
                            setGdprConsentDelivered(GdprDeliveryStatus.Delivered);
                        } else {
                            // A false or null reply counts as not delivered, and the send is
                            // retried after 10 s.
                            _registry.handler.postDelayed(_changeGdprConsentOp, GDPR_CONSENT_RETRY_MS);
                        }
                        return result();
                    }

                    @Override
                    public Result<Void> recover(Exception e) {
                        _registry.handler.postDelayed(_changeGdprConsentOp, GDPR_CONSENT_RETRY_MS);
                        return result();
                    }
                });
            }
        }
    };

    private interface Delayed {
        Future<FetchResult> run();
    }

    private Future<FetchResult> fetchServerConfigs(final int giveupAfterMillis) {
        return recursiveFetchServerConfigs(giveupAfterMillis, 0);
    }

    public Future<FetchResult> fetchWaterfalls(List<WaterfallRequest> waterfalls) {
        // An empty list resolves at once with Cache, without a server call.
        if (waterfalls.isEmpty()) {
            // NOTE Don't expect this to happen
            _registry.serverLog.logError(-4, "fetchWaterfalls request got empty list");
            return Futures.result(FetchResult.Cache, _registry.handler);
        }

        final int giveupAfterMillis;
        // With every requested waterfall cached, the server gets a 2.5 s budget before the cache
        // is used. Otherwise retries never stop.
        if (_registry.config.hasAllWaterfalls(waterfalls)) {
            // NOTE I've got waterfalls to operate, but want at least attempt their refresh.
            // So lets give Server 2.5s to response and see what we've got in cache if it don't

            giveupAfterMillis = DEFAULT_SERVER_TIMEOUT_MILLIS;
        } else {
            giveupAfterMillis = NEVER;
        }

        if (_connectedToServer) {
            checkGdprConsistency();
            return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, 0);
        } else {
            // NOTE Make sure that we know server priorities before we send fetchWaterfall request
            return recursiveFetchServerConfigs(giveupAfterMillis, 0).then(new Mapping<FetchResult, FetchResult>() {
                @Override
                public Result<FetchResult> map(FetchResult fetchResult) {
                    // When the hello gave up and fell back to cache, the waterfalls aren't
                    // requested, and Cache is passed on.
                    if (fetchResult == FetchResult.Cache) {
                        return result(fetchResult);
                    } else {
                        checkGdprConsistency();
                        return result(recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, 0));
                    }
                }
            });

        }
    }
}
