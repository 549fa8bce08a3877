package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

/**
 * One network's interstitial for one line item.
 */
public interface InterstitialPlugin {
    interface ShowListener {
        void interstitialShowRequested();

        void interstitialShowStarted();

        void interstitialShowFailed(int code, String message);

        void interstitialClicked();

        void interstitialDismissed();
    }

    interface Factory {
        InterstitialPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For a network with no interstitial adapter: creates nothing.
     */
    Factory NONE = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    void fetch(PluginFetchListener listener);

    void show(ShowListener listener);
}
