package by.pellevan.med.log;

import com.google.gson.JsonObject;

/**
 * One entry of the "reports" array sent to app/report/track.
 */
public interface JsonReport {
    JsonObject toJson();
}
