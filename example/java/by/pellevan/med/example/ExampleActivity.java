/*
 * Adds interstitial, rewarded and banner listeners to SayMed, then runs init, start, consent and
 * the three fetches. The callbacks chain the ads: the rewarded ad is shown only once it has been
 * fetched and the interstitial has finished, and the banner is hidden as soon as it appears. The
 * underscore flags make each show call happen at most once, whether it comes from a callback or
 * from onShowTapped. The package-visible Done flags record when each placement has finished, and
 * MedExample polls them. Pause and resume are passed on to SayMed.
 */
package by.pellevan.med.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import by.pellevan.med.BannerListener;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.InterstitialListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.SayMed;
import by.pellevan.med.SayMedConfig;

/**
 * An app's use of SayMed: init, start, consent, fetch, and each ad shown once it is fetched (or
 * when the user taps "show"). Every callback is printed.
 */
public class ExampleActivity extends Activity {
    /**
     * Set just before any showInterstitial call, so the fetch callback and onShowTapped together
     * call it at most once.
     */
    private boolean _interstitialShown;
    /**
     * One of the three conditions checked in showRewardedIfReady.
     */
    private boolean _rewardedFetched;
    private boolean _rewardedShown;
    private boolean _bannerShown;
    /**
     * Package-private so the runner in this package can poll them; each is set on dismissal or on
     * show failure.
     */
    boolean interstitialDone;
    boolean rewardedDone;
    boolean bannerDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));

        // Waterfall ids come from the intent extras; an absent extra passes null to the builder.
        SayMedConfig config = new SayMedConfig.Builder("demo-app")
                .withBannerId(getIntent().getStringExtra("bannerId"))
                .withInterstitialId(getIntent().getStringExtra("interstitialId"))
                .withRewardedId(getIntent().getStringExtra("rewardedId"))
                .withLogLevel(LogLevel.Warning)
                .build();

        SayMed.addInterstitialListener(new InterstitialListener() {
            @Override public void onInterstitialFetched(LineItem li) {
                print("onInterstitialFetched", li);
                // Only the first interstitial fetch shows it; later fetches just print.
                if (!_interstitialShown) {
                    _interstitialShown = true;
                    SayMed.showInterstitial();
                }
            }
            @Override public void onInterstitialShown(LineItem li) { print("onInterstitialShown", li); }
            @Override public void onInterstitialShowFailed(LineItem li, String reason) {
                print("onInterstitialShowFailed " + reason, li);
                // A show failure marks the interstitial done but does not call
                // showRewardedIfReady, so a rewarded ad fetched earlier waits for the next
                // rewarded fetch or the tap.
                interstitialDone = true;
            }
            @Override public void onInterstitialExpired(LineItem li) { print("onInterstitialExpired", li); }
            @Override public void onInterstitialDismissed(LineItem li) {
                print("onInterstitialDismissed", li);
                interstitialDone = true;
                // When the rewarded ad was fetched first, this dismissal is what shows it.
                showRewardedIfReady();
            }
        });
        SayMed.addRewardedListener(new RewardedListener() {
            @Override public void onRewardedFetched(LineItem li) {
                print("onRewardedFetched", li);
                _rewardedFetched = true;
                // If the interstitial is already done, the rewarded ad shows now; otherwise the
                // interstitial's dismissal shows it later.
                showRewardedIfReady();
            }
            @Override public void onRewardedShown(LineItem li) { print("onRewardedShown", li); }
            @Override public void onRewardedShowFailed(LineItem li, String reason) {
                print("onRewardedShowFailed " + reason, li);
                rewardedDone = true;
            }
            @Override public void onRewardedRewarded(LineItem li) { print("onRewardedRewarded", li); }
            @Override public void onRewardedExpired(LineItem li) { print("onRewardedExpired", li); }
            @Override public void onRewardedDismissed(LineItem li) {
                print("onRewardedDismissed", li);
                rewardedDone = true;
            }
        });
        SayMed.addBannerListener(new BannerListener() {
            @Override public void onBannerFetched(LineItem li) {
                print("onBannerFetched", li);
                if (!_bannerShown) {
                    _bannerShown = true;
                    SayMed.showBanner(BannerPosition.Bottom);
                }
            }
            @Override public void onBannerShown(LineItem li) {
                print("onBannerShown", li);
                // The banner is hidden the moment it is shown, and that counts as the banner being
                // done.
                SayMed.hideBanner();
                print("hideBanner called", li);
                bannerDone = true;
            }
            @Override public void onBannerShowFailed(LineItem li, String reason) {
                print("onBannerShowFailed " + reason, li);
                bannerDone = true;
            }
            @Override public void onBannerExpired(LineItem li) { print("onBannerExpired", li); }
            @Override public void onBannerDismissed(LineItem li) { print("onBannerDismissed", li); }
        });

        SayMed.init(config, this);
        SayMed.start();
        SayMed.grantGdprConsent();
        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();
        SayMed.fetchBanner();
    }

    /**
     * The user's "show" button: shows whatever has not been shown yet, fetched or not.
     */
    public void onShowTapped() {
        if (!_interstitialShown) {
            _interstitialShown = true;
            SayMed.showInterstitial();
        }
        // This path skips showRewardedIfReady, so the rewarded ad is requested even if the
        // interstitial has not finished.
        if (!_rewardedShown) {
            _rewardedShown = true;
            SayMed.showRewarded();
        }
        if (!_bannerShown) {
            _bannerShown = true;
            SayMed.showBanner(BannerPosition.Bottom);
        }
    }

    private void showRewardedIfReady() {
        // Example: fetched true, interstitialDone false gives no show; after
        // onInterstitialDismissed sets interstitialDone, the same call shows the ad and sets
        // _rewardedShown, so a third call does nothing.
        if (_rewardedFetched && interstitialDone && !_rewardedShown) {
            _rewardedShown = true;
            SayMed.showRewarded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SayMed.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SayMed.onResume();
    }

    private static void print(String callback, LineItem li) {
        System.out.println("[app] " + callback + " (" + li + ")");
    }
}
