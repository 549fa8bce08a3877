package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.log.JsonReport;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The mediation server's calls. It declares no nested type but RequestDataSource, because a nested
 * type would shadow the top-level ones inside implementations.
 */
public interface ServerInterface {
    /**
     * Supplies what every request carries. Callers outside MasterServer use the top-level
     * network.RequestDataSource.
     */
    interface RequestDataSource {
        /**
         * Null before init.
         */
        String getAppKey();

        PlayerRequest getPlayer();
    }

    Future<Boolean> changeGdprConsent(boolean consent);

    Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> waterfalls);

    Future<HelloResponse> hello();

    Future<Boolean> helloRtb(JsonObject tokens);

    void notifyRtbNoWinner(String sid);

    void notifyRtbWinner(String sid, LineItem winner);

    void sendReports(List<JsonReport> reports);
}
