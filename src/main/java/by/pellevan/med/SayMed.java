/*
 * Static entry point that forwards each call to the SayMedManager instance from
 * SayMedManager.getInstance. Calls that start work or change state, including init, start,
 * fetching, showing, hiding, pause/resume and consent changes, are posted as Runnables to the
 * registry's handler instead of running on the caller's thread. Listener registration,
 * addLogPlugin and the has/GDPR queries call the manager directly and return at once. Because
 * posted calls run only when the handler reaches them, a fetch or show returns before its effect
 * happens.
 */
package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ConsoleLog;

public final class SayMed {
    public final static String SDK_NAME = "SayMed";
    public final static int SDK_VERSION = 2020091400;
    /**
     * Initialised after SDK_VERSION, which as a compile-time constant is already set when this
     * runs.
     */
    public final static String SDK_CANONICAL_VERSION = sdkCanonicalVersion();
    /**
     * Splits the decimal digits of SDK_VERSION into groups of 4, 2, 2 and 2 joined by dots, so
     * 1234567890 becomes "1234.56.78.90". Fewer than 10 digits would throw
     * StringIndexOutOfBoundsException during class initialisation.
     */
    private static String sdkCanonicalVersion() {
        String versionString = Integer.toString(SDK_VERSION);
        StringBuilder sb = new StringBuilder();
        sb
                .append(versionString.substring(0, 4)).append('.')
                .append(versionString.substring(4, 6)).append('.')
                .append(versionString.substring(6, 8)).append('.')
                .append(versionString.substring(8, 10));
        return sb.toString();
    }

    private static SayMedManager getInstance() {
        return SayMedManager.getInstance();
    }

    private static Registry getRegistry() {
        return getInstance().getRegistry();
    }

    public static void init(SayMedConfig config, Activity activity) {
        // Runs synchronously so the configured log level applies before the posted manager init
        // and anything queued after it.
        ConsoleLog.init(config.getLogLevel());

        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                // config and activity are captured by this Runnable, so the activity stays
                // referenced until the task runs.
                getInstance().init(config, activity);
            }
        });
    }

    public static void onPause() {
        getRegistry().handler.post(onPauseOp);
    }

    /**
     * Calls without arguments reuse one shared Runnable; calls with arguments, such as init,
     * getAdNetworksList and showBanner, build a new one that captures them.
     */
    private static final Runnable onPauseOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onPause();
        }
    };

    public static void onResume() {
        getRegistry().handler.post(onResumeOp);
    }

    private static final Runnable onResumeOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onResume();
        }
    };

    public static void addLogPlugin(LogPlugin plugin) {
        getInstance().addLogPlugin(plugin);
    }

    public static void getAdNetworksList(final NetworkListCallback callback) {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().getAdNetworksList(callback);
            }
        });
    }

    /**
     * Read straight from the manager on the caller's thread, so a grant or revoke posted just
     * before may not be reflected yet.
     */
    public static Boolean isGdprApplicable() { return getInstance().isGdprApplicable(); }
    public static UserGdprConsent getCurrentGdprConsent() { return getInstance().getCurrentGdprConsent(); }

    public static void grantGdprConsent() {
        getRegistry().handler.post(grantGdprConsentOp);
    }

    private static final Runnable grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().grantGdprConsent();
        }
    };

    public static void revokeGdprConsent() {
        getRegistry().handler.post(revokeGdprConsentOp);
    }

    private static final Runnable revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().revokeGdprConsent();
        }
    };

    // Interstitial

    public static void addInterstitialListener(InterstitialListener listener) {
        getInstance().addInterstitialListener(listener);
    }

    public static void fetchInterstitial() {
        getRegistry().handler.post(fetchInterstitialOp);
    }

    private static final Runnable fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchInterstitial();
        }
    };

    public static void stopInterstitialFetching() {
        getRegistry().handler.post(stopInterstitialFetchingOp);
    }

    private static Runnable stopInterstitialFetchingOp = new Runnable() {
        @Override
        public void run() {
            getInstance().stopInterstitialFetching();
        }
    };

    /**
     * Answers from the manager's current state on the caller's thread; a fetch posted just before
     * may not have run yet.
     */
    public static boolean hasInterstitial() {
        return getInstance().canShowInterstitial();
    }

    public static void showInterstitial() {
        getRegistry().handler.post(showInterstitialOp);
    }

    private static final Runnable showInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showInterstitial();
        }
    };

    // Rewarded

    public static void addRewardedListener(RewardedListener listener) {
        getInstance().addRewardedListener(listener);
    }

    public static void fetchRewarded() {
        getRegistry().handler.post(fetchRewardedOp);
    }

    private static final Runnable fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchRewarded();
        }
    };

    public static boolean hasRewarded() {
        return getInstance().canShowRewarded();
    }

    public static void showRewarded() {
        getRegistry().handler.post(showRewardedOp);
    }

    private static final Runnable showRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showRewarded();
        }
    };

    // Banners

    public static void addBannerListener(BannerListener listener) {
        getInstance().addBannerListener(listener);
    }

    public static void fetchBanner() {
        getRegistry().handler.post(fetchBannerOp);
    }

    private static final Runnable fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchBanner();
        }
    };

    /**
     * position is captured for the posted task, so the banner is placed only when the handler runs
     * it.
     */
    public static void showBanner(final BannerPosition position) {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().showBanner(position);
            }
        });
    }

    public static void hideBanner() {
        getRegistry().handler.post(hideBannerOp);
    }

    private static final Runnable hideBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().hideBanner();
        }
    };

    // Start

    public static void start() {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().start();
            }
        });
    }
}
