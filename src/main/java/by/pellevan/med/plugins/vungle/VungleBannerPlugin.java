/*
 * Adapts a Vungle banner placement to the mediation BannerPlugin contract. fetch validates the
 * placement, then either reports ready at once or starts a load whose callbacks answer the fetch
 * listener. show runs on the main handler: it replaces whichever instance last displayed a banner,
 * wraps the Vungle view in a layout and hands it to the AdViewContainer. destroy unwinds those
 * views and destroys the ad.
 */
package by.pellevan.med.plugins.vungle;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.vungle.warren.AdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

final class VungleBannerPlugin implements BannerPlugin, LoadAdCallback, PlayAdCallback,
    AdViewContainer.AdViewCallback {

  static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {
    @Override
    public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
      return new VungleBannerPlugin(lineItem, deps);
    }
  };

  /**
   * Acts at most once, and only after show has obtained a banner; before that it returns without
   * setting _destroyed. Views are detached before the Vungle ad is destroyed.
   */
  @Override
  public void destroy() {
    if (_destroyed) {
      return;
    }
    if (_vungleBanner == null) {
      return;
    }

    _destroyed = true;

    removeAd();

    _vungleBanner.destroyAd();
  }

  @Override
  public void fetch(PluginFetchListener fetchListener) {
    _fetchListener = fetchListener;

    // A placement the initialized SDK does not list as valid fails the fetch with -100, and no
    // load is attempted.
    if (!Vungle.getValidPlacements().contains(_lineItem.getPlacementId())) {
      _fetchListener.itemFailed(-100, "Vungle.getValidPlacements() does't contains " + _lineItem);
      return;
    }

    if (Banners.canPlayAd(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER)) {
      _fetchListener.itemReady();
    }
    else {
      Banners.loadBanner(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER, this);
    }
  }

  @Override
  public void onAdClick(String id) {
    if (_showListener != null) {
      _showListener.bannerClicked();
    }
  }

  @Override
  public void onAdEnd(String id) {
  }

  @Override
  public void onAdLoad(String id) {
    // A completed load is still rechecked; if the banner cannot be played, it counts as no fill
    // rather than ready.
    if (Banners.canPlayAd(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER)) {
      _fetchListener.itemReady();
    }
    else {
      _fetchListener.itemNoFill();
    }
  }

  @Override
  public void onAdRewarded(String id) {
  }

  @Override
  public void onAdStart(String id) {
  }

  /**
   * Load and play share this callback. _showListener is set only by show, so errors before show
   * are fetch failures and later ones are show failures.
   */
  @Override
  public void onError(String id, VungleException exception) {
    if (_showListener == null) {
      onFetchError(exception);
    }
    else {
      onShowError(exception);
    }
  }

  @Override
  public void onAdEnd(String id, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
  }

  @Override
  public void onAdLeftApplication(String id) {
  }

  @Override
  public void onShown(View view) {
    _showListener.bannerShown(view.getWidth(), view.getHeight());
  }

  @Override
  public void show(final AdViewContainer adViewContainer, BannerPlugin.ShowListener showListener) {
    _showListener = showListener;
    // View creation and hierarchy changes are posted to the main thread, as Android requires.
    _deps.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Only one instance keeps a banner on screen. The previous one is destroyed first, and on
        // a repeated show that can be this same instance.
        if (_displayingBanner != null) {
          _displayingBanner.destroy();
          _displayingBanner = null;
        }
        _vungleBanner = Banners.getBanner(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER, VungleBannerPlugin.this);

        // If Vungle hands out no banner, show fails with -888 and _displayingBanner stays null.
        if (_vungleBanner == null) {
          _showListener.bannerShowFailed(-888, "Can't get vungle banner");
          return;
        }

        _displayingBanner = VungleBannerPlugin.this;

        // The wrapper forwards its own visibility to the Vungle banner, so the SDK learns whether
        // the ad can be seen.
        RelativeLayout layout = new RelativeLayout(_deps.contextReference.getAppContext()) {
          @Override
          protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            _vungleBanner.setAdVisibility(visibility == View.VISIBLE);
          }
        };
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(_vungleBanner);

        adViewContainer.showAd(layout, AdViewContainer.Params.BannerDefault, VungleBannerPlugin.this);
      }
    });
  }

  /**
   * Shared by all instances and touched only inside the main-thread runnable of show.
   */
  private static VungleBannerPlugin _displayingBanner = null;

  private void onFetchError(VungleException exception) {
    // Vungle error codes 1 and 8 are reported as no fill
    switch (exception.getExceptionCode()) {
      case 1:
      case 8:
        _fetchListener.itemNoFill();
        break;
      // Other codes are translated with VunglePlugin.toSayErrorCode, and the exception text
      // becomes the message.
      default:
        _fetchListener.itemFailed(VunglePlugin.toSayErrorCode(exception.getExceptionCode()), exception.toString());
        break;
    }
  }

  private void onShowError(VungleException exception) {
    _showListener.bannerShowFailed(1, exception.toString());
  }

  /**
   * Undoes the nesting built by show, where the container holds the layout and the layout holds
   * the banner. It stops at the first missing parent.
   */
  private void removeAd() {
    ViewGroup relativeLayout = (ViewGroup) _vungleBanner.getParent();
    if (relativeLayout == null) {
      return;
    }
    relativeLayout.removeView(_vungleBanner);
    ViewGroup adViewContainer = (ViewGroup) relativeLayout.getParent();
    if (adViewContainer == null) {
      return;
    }
    adViewContainer.removeView(relativeLayout);
  }

  private boolean _destroyed = false;
  private PluginFetchListener _fetchListener;
  private final LineItem _lineItem;
  private final PluginDeps _deps;
  private BannerPlugin.ShowListener _showListener;
  private VungleBanner _vungleBanner;

  private VungleBannerPlugin(LineItem lineItem, PluginDeps deps) {
    _lineItem = lineItem;
    _deps = deps;
  }
}
