package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;

/**
 * One network's rewarded ad for one line item.
 */
public interface RewardedPlugin {
    interface ShowListener {
        void rewardedShowRequested();

        void rewardedShowStarted();

        void rewardedShowFailed(int code, String message);

        void rewardedGot();

        void rewardedClicked();

        void rewardedDismissed();
    }

    interface Factory {
        RewardedPlugin create(LineItem lineItem, PluginDeps deps);
    }

    /**
     * For a network with no rewarded adapter: creates nothing.
     */
    Factory NONE = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return null;
        }
    };

    void fetch(PluginFetchListener listener);

    void show(ShowListener listener);
}
