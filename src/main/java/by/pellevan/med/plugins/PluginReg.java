/*
 * Keeps a process-wide map from each plugin network to a Record of that network's plugin
 * factories, filled once by the static initializer from each network's register call. The
 * package-level create methods look up a line item's network and pick the RTB or the regular
 * factory for the requested format. The public methods expose the registered configs and their
 * versions. Records start with the NONE RTB and middleware factories, and withRtb and
 * withMiddleware replace these in place.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.admob.AdMobPlugin;
import by.pellevan.med.plugins.applovin.AppLovinPlugin;
import by.pellevan.med.plugins.aps.APSPlugin;
import by.pellevan.med.plugins.facebook.FacebookPlugin;
import by.pellevan.med.plugins.fyber.FyberPlugin;
import by.pellevan.med.plugins.inmobi.InMobiPlugin;
import by.pellevan.med.plugins.ironsource.IronSourcePlugin;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;
import by.pellevan.med.plugins.saypromo.SayPromoPlugin;
import by.pellevan.med.plugins.unityads.UnityPlugin;
import by.pellevan.med.plugins.vungle.VunglePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class PluginReg {
    /**
     * Bundles one network's shared config with its factories. The config, the init factory and the
     * regular format factories are fixed at construction. The RTB and middleware factories are
     * mutable, and the chaining with-methods change this record and return it.
     */
    public static class Record {

        private final PluginConfig _config;
        private final InitPlugin.Factory _initFactory;

        private final BannerPlugin.Factory _bannerFactory;
        private final InterstitialPlugin.Factory _interFactory;
        private final RewardedPlugin.Factory _rewardedFactory;

        private RtbPlugin.Factory _rtbFactory;
        private InterstitialPlugin.Factory _interRtbFactory;
        private RewardedPlugin.Factory _rewardedRtbFactory;
        private BannerPlugin.Factory _bannerRtbFactory;

        private WaterfallMiddlewarePlugin.Factory _middleware;

        public Record(final PluginConfig config,
                      final InitPlugin.Factory initFactory,

                      final BannerPlugin.Factory bannerFactory,
                      final InterstitialPlugin.Factory interFactory,
                      final RewardedPlugin.Factory rewardedFactory) {

            // Until withRtb or withMiddleware replaces them, the RTB and middleware getters return
            // these NONE constants.
            _rtbFactory = RtbPlugin.NONE;
            _interRtbFactory = InterstitialPlugin.NONE;
            _rewardedRtbFactory = RewardedPlugin.NONE;
            _bannerRtbFactory = BannerPlugin.NONE;
            _middleware = WaterfallMiddlewarePlugin.NONE;

            _config = config;
            _initFactory = initFactory;

            _bannerFactory = bannerFactory;
            _interFactory = interFactory;
            _rewardedFactory = rewardedFactory;
        }

        public BannerPlugin.Factory getBannerFactory() {
            return _bannerFactory;
        }

        public InitPlugin.Factory getInitFactory() {
            return _initFactory;
        }

        public InterstitialPlugin.Factory getInterFactory() {
            return _interFactory;
        }

        public WaterfallMiddlewarePlugin.Factory getMiddleware() {
            return _middleware;
        }

        public RewardedPlugin.Factory getRewardedFactory() {
            return _rewardedFactory;
        }

        public BannerPlugin.Factory getRtbBannerFactory() {
            return _bannerRtbFactory;
        }

        public RtbPlugin.Factory getRtbFactory() {
            return _rtbFactory;
        }

        public InterstitialPlugin.Factory getRtbInterFactory() {
            return _interRtbFactory;
        }

        public RewardedPlugin.Factory getRtbRewardedFactory() {
            return _rewardedRtbFactory;
        }

        public PluginConfig getSharedConfig() {
            return _config;
        }

        public Record withMiddleware(final WaterfallMiddlewarePlugin.Factory middleware) {
            _middleware = middleware;
            return this;
        }

        /**
         * After the token factory, the parameters come in banner, interstitial, rewarded order,
         * while the assignments below run in a different order. Callers must follow the parameter
         * order.
         */
        public Record withRtb(final RtbPlugin.Factory rtbFactory,
                              final BannerPlugin.Factory bannerRtbFactory,
                              final InterstitialPlugin.Factory interRtbFactory,
                              final RewardedPlugin.Factory rewardedRtbFactory) {
            _rtbFactory = rtbFactory;
            _interRtbFactory = interRtbFactory;
            _rewardedRtbFactory = rewardedRtbFactory;
            _bannerRtbFactory = bannerRtbFactory;
            return this;
        }
    }

    /**
     * Keyed by the network read from each record's shared config, so a second record for the same
     * network replaces the first.
     */
    private static final HashMap<PluginNetwork, Record> _reg = new HashMap<>();

    static {
        // Runs once when the class is loaded, so every lookup sees all ten registered networks. If
        // two records reported the same network, the later add would win.
        add(FacebookPlugin.register());
        add(IronSourcePlugin.register());
        add(UnityPlugin.register());
        add(AppLovinPlugin.register());
        add(AdMobPlugin.register());
        add(InMobiPlugin.register());
        add(FyberPlugin.register());
        add(VunglePlugin.register());
        add(SayPromoPlugin.register());
        add(APSPlugin.register());
    }

    private static void add(final Record record) {
        final PluginNetwork network = record.getSharedConfig().getPluginNetwork();
        _reg.put(network, record);
    }

    /**
     * Returns null when the line item's network has no record. Otherwise the line item's RTB flag
     * chooses the factory: a non-RTB line item for a registered network goes to getBannerFactory,
     * an RTB one to getRtbBannerFactory. Whatever the factory returns is passed through.
     */
    static BannerPlugin createBanner(final LineItem lineItem, final PluginDeps deps) {
        Record rec = _reg.get(lineItem.getNetwork());
        if (rec != null) {
            if (lineItem.isRtbLineItem())
                return rec.getRtbBannerFactory().create(lineItem, deps);
            else
                return rec.getBannerFactory().create(lineItem, deps);
        }
        return null;
    }

    /**
     * Same lookup and RTB-or-regular choice as createBanner, using the interstitial factories;
     * null for an unregistered network.
     */
    static InterstitialPlugin createInterstitial(final LineItem lineItem, final PluginDeps deps) {
        Record rec = _reg.get(lineItem.getNetwork());
        if (rec != null) {
            if (lineItem.isRtbLineItem())
                return rec.getRtbInterFactory().create(lineItem, deps);
            else
                return rec.getInterFactory().create(lineItem, deps);
        }
        return null;
    }

    /**
     * Same lookup and RTB-or-regular choice as createBanner, using the rewarded factories; null
     * for an unregistered network.
     */
    static RewardedPlugin createRewarded(final LineItem lineItem, final PluginDeps deps) {
        Record rec = _reg.get(lineItem.getNetwork());
        if (rec != null) {
            if (lineItem.isRtbLineItem())
                return rec.getRtbRewardedFactory().create(lineItem, deps);
            else
                return rec.getRewardedFactory().create(lineItem, deps);
        }
        return null;
    }

    /**
     * Builds a new list holding each record's shared config. It follows HashMap iteration order,
     * which is not tied to registration order.
     */
    public static List<PluginConfig> getAdNetworksList() {
        ArrayList<PluginConfig> list = new ArrayList<>();

        for (Record rec : getRecords()) {
            list.add(rec._config);
        }

        return list;
    }

    /**
     * Returns null for a network with no record, otherwise the SDK version from its shared config.
     */
    public static String getNetworkSdkVersion(final PluginNetwork network) {
        final Record record = _reg.get(network);
        if (record == null)
            return null;
        else
            return record.getSharedConfig().getSdkVersion();
    }

    /**
     * Returns 0 for a network with no record, otherwise the plugin version from its shared config.
     */
    public static int getPluginVersion(final PluginNetwork network) {
        final Record record = _reg.get(network);
        if (record == null)
            return 0;
        else
            return record.getSharedConfig().getPluginVersion();
    }

    /**
     * Returns the map's live values view, not a copy. RtbAdapter.getList walks it to create one
     * RTB plugin per record.
     */
    static Collection<Record> getRecords() {
        return _reg.values();
    }
}
