package by.pellevan.med.network;

import by.pellevan.med.async.Future;

import com.google.gson.JsonObject;

/**
 * One server address. location has no leading slash, for example "app/hello".
 */
public interface ServerBackend {
    Future<JsonObject> request(String location, String jsonBody);
}
