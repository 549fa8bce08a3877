package by.pellevan.med;

/**
 * Shared, immutable description of one network plugin: the network, the plugin's version and the
 * network SDK's version.
 */
public final class PluginConfig {
    private final PluginNetwork _network;
    private final int _pluginVersion;
    private final String _sdkVersion;

    public PluginConfig(PluginNetwork network, int pluginVersion, String networkSdkVersion) {
        _network = network;
        _pluginVersion = pluginVersion;
        _sdkVersion = networkSdkVersion;
    }

    public PluginNetwork getPluginNetwork() {
        return _network;
    }

    public int getPluginVersion() {
        return _pluginVersion;
    }

    public String getSdkVersion() {
        return _sdkVersion;
    }
}
