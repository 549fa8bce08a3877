package by.pellevan.med.common;

import by.pellevan.med.BannerListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.BannerWaterfall;

/**
 * Forwards placement events to BannerListener. Each banner that goes on screen starts the refresh
 * timer; when it fires, the waterfall puts the next ready banner in its place.
 */
public final class BannerLifecycle extends PlacementLifecycle<BannerListener> {
  private final BannerWaterfall _waterfall;
  private RunnableRealTimer _refreshTimer;

  public BannerLifecycle(BannerWaterfall waterfall, Registry reg) {
    super(waterfall, reg);
    _waterfall = waterfall;
  }

  /**
   * The timer counts real time, so time spent paused counts towards the refresh.
   */
  @Override
  protected void onLineItemStartShow(LineItem lineItem) {
    if (_refreshTimer == null) {
      _refreshTimer = new RunnableRealTimer(_registry, _registry.config.getSdkConfig().getBannerRefreshIntervalMillis(), new Runnable() {
        @Override
        public void run() {
          _waterfall.refresh();
        }
      });
    }
    _refreshTimer.start();
  }

  @Override
  protected void onLineItemDismissed(BannerListener listener, LineItem lineItem) {
    listener.onBannerDismissed(lineItem);
  }

  @Override
  protected void onLineItemExpired(BannerListener listener, LineItem lineItem) {
    listener.onBannerExpired(lineItem);
  }

  @Override
  protected void onLineItemFetched(BannerListener listener, LineItem lineItem) {
    listener.onBannerFetched(lineItem);
  }

  @Override
  protected void onLineItemShowFailed(BannerListener listener, LineItem lineItem, String reason) {
    listener.onBannerShowFailed(lineItem, reason);
  }

  @Override
  protected void onLineItemStartShow(BannerListener listener, LineItem lineItem) {
    listener.onBannerShown(lineItem);
  }

  /**
   * Banners give no reward.
   */
  @Override
  protected void onLineItemRewarded(BannerListener listener, LineItem lineItem) {
  }
}
