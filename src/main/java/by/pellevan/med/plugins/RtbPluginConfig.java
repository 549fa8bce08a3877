/*
 * Holds a plugin's shared config and one flag saying whether an RTB token request must wait for
 * the plugin's initialization. The nested Builder defaults that flag to true, and build copies the
 * builder's values into final fields. RtbAdapter.getToken reads the flag to choose between waiting
 * on the init manager and asking the plugin for a token at once.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginConfig;

public class RtbPluginConfig {
    public static class Builder {
        private final PluginConfig _sharedConfig;

        private boolean _needWaitInitialized = true;

        public Builder(final PluginConfig sharedConfig) {
            _sharedConfig = sharedConfig;
        }

        public RtbPluginConfig build() {
            return new RtbPluginConfig(this);
        }

        /**
         * Токен не будет запрошен, пока не будет завершена инициализация плагина.
         */
        public Builder needWaitInitialized(boolean needWaitInitialized) {
            _needWaitInitialized = needWaitInitialized;
            return this;
        }
    }

    private final PluginConfig _sharedConfig;
    private final boolean _needWaitInitialized;

    public PluginConfig getSharedConfig() {
        return _sharedConfig;
    }

    public boolean needWaitInitialized() {
        return _needWaitInitialized;
    }

    private RtbPluginConfig(final Builder builder) {
        _sharedConfig = builder._sharedConfig;
        _needWaitInitialized = builder._needWaitInitialized;
    }
}
