/*
 * Sends JSON POSTs through one shared OkHttp client and turns each reply into a Future that is
 * settled through the registry handler. request builds the URL and the optional test-country
 * header, enqueues the call, and the callback sorts each outcome into success, transport failure
 * or unexpected reply. Every outcome goes through finish, which settles the promise. Instances are
 * immutable; withTestCountry returns a copy with the same base URL and registry.
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.common.Registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends each request as a JSON POST to base URL + "/" + location and resolves the reply's JSON
 * object on the registry handler. Transport failures reject with NetworkException; an error status
 * or a body that is not a JSON object rejects with UnexpectedNetworkException.
 * <p>
 * The system property SERVER_URL_PROPERTY, when set, replaces the base URL given by the caller.
 */
public final class OkHttpServer implements ServerBackend {
    public static final String SERVER_URL_PROPERTY = "med.server.url";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One static client serves every instance, so all backends share its connection pool and its
     * 10-second connect and read timeouts.
     */
    private static final OkHttpClient _client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private final String _baseUrl;
    private final Registry _registry;
    @Nullable
    private final String _testCountry;

    public OkHttpServer(String baseUrl, Registry registry) {
        this(System.getProperty(SERVER_URL_PROPERTY, baseUrl), registry, null);
    }

    private OkHttpServer(String baseUrl, Registry registry, @Nullable String testCountry) {
        // One trailing slash is stripped so that joining with "/" never doubles it: a base of
        // "api/" and a base of "api" both give "api/app/hello" for the location "app/hello".
        _baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        _registry = registry;
        _testCountry = testCountry;
    }

    /**
     * A backend that sends the given country with every request, so the server answers as for a
     * player there. A null country changes nothing.
     */
    public ServerBackend withTestCountry(@Nullable String country) {
        // The copy takes the already resolved _baseUrl, so a base URL set through the system
        // property carries over.
        return new OkHttpServer(_baseUrl, _registry, country);
    }

    @Override
    public Future<JsonObject> request(String location, String jsonBody) {
        final HandlerPromise<JsonObject> promise = new HandlerPromise<>(_registry.handler);
        Request.Builder builder = new Request.Builder()
                .url(_baseUrl + "/" + location)
                .post(RequestBody.create(jsonBody, JSON));
        if (_testCountry != null) {
            builder.header("X-Test-Country", _testCountry);
        }
        final Request request = builder.build();
        try {
            // enqueue returns at once; the callback runs later on a thread of OkHttp, and the
            // future below is returned before any reply arrives.
            _client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    finish(promise, null, new NetworkException(request.url() + ": " + e, e));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        // The body is read in full before the status is checked, so an error
                        // reply's text ends up in the exception message; a missing body counts as
                        // empty, which is not a JSON object and ends as
                        // UnexpectedNetworkException.
                        String body = response.body() == null ? "" : response.body().string();
                        if (!response.isSuccessful()) {
                            finish(promise, null, new UnexpectedNetworkException(request.url() + " answered " + response.code() + ": " + body, null));
                            return;
                        }
                        JsonElement json = JsonParser.parseString(body);
                        if (!json.isJsonObject()) {
                            finish(promise, null, new UnexpectedNetworkException(request.url() + " answered no JSON object: " + body, null));
                            return;
                        }
                        finish(promise, json.getAsJsonObject(), null);
                    } catch (IOException e) {
                        // Reading the body can fail with an IOException mid-transfer; that is
                        // handled as a transport failure, as in onFailure.
                        finish(promise, null, new NetworkException(request.url() + ": " + e, e));
                    } catch (RuntimeException e) {
                        // Malformed JSON makes the Gson parser throw a RuntimeException, which is
                        // reported as an unexpected reply rather than a network failure.
                        finish(promise, null, new UnexpectedNetworkException(request.url() + ": " + e, e));
                    } finally {
                        // The response is closed on every path, including the early returns above,
                        // which releases its connection back to the client.
                        response.close();
                    }
                }
            });
        } catch (RuntimeException e) {
            // If enqueue throws, the promise is rejected before the future is returned, so callers
            // still get a future rather than an exception.
            finish(promise, null, new UnexpectedNetworkException(request.url() + ": " + e, e));
        }
        return promise.getFuture();
    }

    /**
     * Each caller passes exactly one of json and e, so a rejection never carries a result and a
     * resolve never carries an error.
     */
    private static void finish(HandlerPromise<JsonObject> promise, @Nullable JsonObject json, @Nullable Exception e) {
        try {
            if (e != null) {
                promise.reject(e);
            } else {
                promise.resolve(json);
            }
        } catch (AlreadyFinishedException ignored) {
            // OkHttp calls back once per call.
        }
    }
}
