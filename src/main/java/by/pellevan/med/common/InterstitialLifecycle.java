/*
 * Specializes PlacementLifecycle for interstitials by turning each line item event into the
 * matching InterstitialListener call. The start of a show is reported as onInterstitialShown.
 */
package by.pellevan.med.common;

import by.pellevan.med.InterstitialListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.InterstitialWaterfall;

public final class InterstitialLifecycle extends PlacementLifecycle<InterstitialListener> {
  public InterstitialLifecycle(InterstitialWaterfall waterfall, Registry reg) {
    super(waterfall, reg);
  }

  @Override
  protected void onLineItemDismissed(InterstitialListener listener, LineItem lineItem) {
    listener.onInterstitialDismissed(lineItem);
  }

  @Override
  protected void onLineItemExpired(InterstitialListener listener, LineItem lineItem) {
    listener.onInterstitialExpired(lineItem);
  }

  @Override
  protected void onLineItemFetched(InterstitialListener listener, LineItem lineItem) {
    listener.onInterstitialFetched(lineItem);
  }

  @Override
  protected void onLineItemShowFailed(InterstitialListener listener, LineItem lineItem, String reason) {
    listener.onInterstitialShowFailed(lineItem, reason);
  }

  @Override
  protected void onLineItemStartShow(InterstitialListener listener, LineItem lineItem) {
    listener.onInterstitialShown(lineItem);
  }

  /**
   * Left empty, so rewarded events reach no interstitial listener.
   */
  @Override
  protected void onLineItemRewarded(InterstitialListener listener, LineItem lineItem) {
  }
}
