/*
 * Maps each generic placement lifecycle hook of PlacementLifecycle onto the matching
 * RewardedListener method, one call per hook. The class holds no state or filtering of its own;
 * the waterfall and registry go unchanged to the base class, which decides when each hook fires.
 */
package by.pellevan.med.common;

import by.pellevan.med.LineItem;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.mediation.RewardedWaterfall;

/**
 * Forwards placement events to RewardedListener, the reward included.
 */
public final class RewardedLifecycle extends PlacementLifecycle<RewardedListener> {
  public RewardedLifecycle(RewardedWaterfall waterfall, Registry reg) {
    super(waterfall, reg);
  }

  @Override
  protected void onLineItemDismissed(RewardedListener listener, LineItem lineItem) {
    listener.onRewardedDismissed(lineItem);
  }

  @Override
  protected void onLineItemExpired(RewardedListener listener, LineItem lineItem) {
    listener.onRewardedExpired(lineItem);
  }

  @Override
  protected void onLineItemFetched(RewardedListener listener, LineItem lineItem) {
    listener.onRewardedFetched(lineItem);
  }

  @Override
  protected void onLineItemShowFailed(RewardedListener listener, LineItem lineItem, String reason) {
    listener.onRewardedShowFailed(lineItem, reason);
  }

  /**
   * The start of a show reaches the app as onRewardedShown.
   */
  @Override
  protected void onLineItemStartShow(RewardedListener listener, LineItem lineItem) {
    listener.onRewardedShown(lineItem);
  }

  /**
   * The reward hook is forwarded as is, with the line item that earned it.
   */
  @Override
  protected void onLineItemRewarded(RewardedListener listener, LineItem lineItem) {
    listener.onRewardedRewarded(lineItem);
  }
}
