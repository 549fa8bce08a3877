/*
 * Carries the settings for a plugin's init step: a shared PluginConfig and two flags, built
 * through the nested Builder. By default a config needs configuration and does not need the app to
 * be started. The Builder setters return the builder for chaining. build copies the builder's
 * current values, so changing the builder afterwards does not affect a config that is already
 * built.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginConfig;

public final class InitPluginConfig {
    public static class Builder {
        final PluginConfig _shared;
        boolean _needsConfiguration = true;
        boolean _needsAppStarted = false;

        public Builder(final PluginConfig shared) {
            _shared = shared;
        }

        public InitPluginConfig build() {
            return new InitPluginConfig(this);
        }

        public Builder needsAppStarted(boolean needsAppStarted) {
            _needsAppStarted = needsAppStarted;
            return this;
        }

        public Builder needsConfiguration(boolean needsConfiguration) {
            _needsConfiguration = needsConfiguration;
            return this;
        }
    }

    private final PluginConfig _shared;
    private boolean _needsConfiguration;
    private boolean _needsAppStarted;

    public PluginConfig getShared() {
        return _shared;
    }

    public boolean needsAppStarted() {
        return _needsAppStarted;
    }

    public boolean needsConfiguration() {
        return _needsConfiguration;
    }

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private InitPluginConfig(final Builder builder) {
        _shared = builder._shared;
        _needsAppStarted = builder._needsAppStarted;
        _needsConfiguration = builder._needsConfiguration;
    }
}
