/*
 * Callbacks an app adds to SayMed to hear of interstitial fetches, shows, failures, expiry and
 * dismissal.
 */
package by.pellevan.med;

public interface InterstitialListener {
    void onInterstitialDismissed(LineItem lineItem);
    void onInterstitialExpired(LineItem lineItem);
    void onInterstitialFetched(LineItem lineItem);
    void onInterstitialShowFailed(LineItem lineItem, String reason);
    void onInterstitialShown(LineItem lineItem);
}
