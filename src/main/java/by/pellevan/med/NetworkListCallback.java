package by.pellevan.med;

import java.util.List;

/**
 * Gets the config of every registered network once SayMed is started.
 */
public interface NetworkListCallback {
    void onSayMedPluginConfigs(List<PluginConfig> configs);
}
