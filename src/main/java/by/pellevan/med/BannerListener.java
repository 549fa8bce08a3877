/*
 * Callbacks an app adds to SayMed to hear of banner fetches, shows, failures, expiry and
 * dismissal.
 */
package by.pellevan.med;

public interface BannerListener {
    void onBannerDismissed(LineItem lineItem);
    void onBannerExpired(LineItem lineItem);
    void onBannerFetched(LineItem lineItem);
    void onBannerShowFailed(LineItem lineItem, String reason);
    void onBannerShown(LineItem lineItem);
}
