package by.pellevan.med.plugins;

/**
 * Fetch results of one plugin ad. Plugins may call it on any thread, and also synchronously from
 * inside fetch.
 */
public interface PluginFetchListener {
    void itemReady();

    void itemNoFill();

    void itemFailed(int code, String message);

    /**
     * A ready ad can no longer be shown.
     */
    void itemExpired();
}
