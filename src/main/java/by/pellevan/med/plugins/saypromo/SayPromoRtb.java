/*
 * Builds SayPromo's RTB token on demand. getToken reads the appId that SayPromoInit stored in
 * SayPromoPlugin, asks the SDK for a bid token and settles a future on the handler of the deps
 * given to the factory.
 */
package by.pellevan.med.plugins.saypromo;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbPluginNotInitializedException;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonObject;
import com.saypromo.SPAdManager;

/**
 * SayPromo's RTB token: the appId and the SDK's bid token under the top-level key "saypromo". It
 * is asked for only after init, which stores the appId.
 */
final class SayPromoRtb implements RtbPlugin {
    static final RtbPlugin.Factory factory = new RtbPlugin.Factory() {
        @Override
        public RtbPlugin create(PluginDeps deps) {
            return new SayPromoRtb(deps);
        }
    };

    static final String tokenKey = "saypromo";

    private final PluginDeps _deps;
    private final RtbPluginConfig _config = new RtbPluginConfig.Builder(SayPromoPlugin.pluginConfig).build();

    @Override
    public RtbPluginConfig getConfig() {
        return _config;
    }

    @Override
    public Future<RtbToken> getToken() {
        String appId = SayPromoPlugin.getAppId();
        // A null appId means init has not succeeded yet, so the future is rejected instead of
        // building a token without an appId.
        if (appId == null) {
            return Futures.reject(new RtbPluginNotInitializedException(PluginNetwork.SayPromo), _deps.handler);
        }
        JsonObject saypromo = new JsonObject();
        saypromo.addProperty("appId", appId);
        // The bid token is asked from the SDK anew on every call; nothing is cached here.
        saypromo.addProperty("token", SPAdManager.getBidToken(appId));
        JsonObject token = new JsonObject();
        // The result has the shape {"saypromo": {"appId": ..., "token": ...}}.
        token.add(tokenKey, saypromo);
        return Futures.result(new RtbToken(token), _deps.handler);
    }

    private SayPromoRtb(PluginDeps deps) {
        _deps = deps;
    }
}
