package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.view.AdViewContainer;

/**
 * One network's banner for one line item. The view is handed to the container, which calls the
 * plugin's AdViewContainer.AdViewCallback when it is shown and when it is removed.
 */
public interface BannerPlugin {
    interface ShowListener {
        void bannerShown(int width, int height);

        void bannerShowFailed(int code, String message);

        void bannerClicked();
    }

    interface Factory {
        BannerPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For a network with no banner adapter: creates nothing.
     */
    Factory NONE = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    void fetch(PluginFetchListener listener);

    void show(AdViewContainer container, ShowListener listener);
}
