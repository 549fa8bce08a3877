/*
 * Drives a Vungle full-screen placement through the InterstitialPlugin contract. fetch validates
 * the placement and calls Vungle.loadAd, and onAdLoad or onError answers the fetch listener. show
 * checks canPlayAd before calling playAd. The play callbacks for start, click, end and errors then
 * go to the show listener, and this same object serves as both the load callback and the play
 * callback.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleInterstitial implements InterstitialPlugin, LoadAdCallback, PlayAdCallback {
  static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
    @Override
    public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
      return new VungleInterstitial(lineItem, deps);
    }
  };

  @Override
  public void fetch(PluginFetchListener fetchListener) {
    _fetchListener = fetchListener;

    // A placement the SDK does not list as valid fails at once with -100, without a load.
    if (!Vungle.getValidPlacements().contains(_lineItem.getPlacementId())) {
      _fetchListener.itemFailed(-100, "Vungle.getValidPlacements() does't contains " + _lineItem);
      return;
    }

    Vungle.loadAd(_lineItem.getPlacementId(), this);
  }

  @Override
  public void onAdClick(String id) {
    if (_showListener != null) {
      _showListener.interstitialClicked();
    }
  }

  @Override
  public void onAdEnd(String id) {
    _deps.log.logEvent(_lineItem, "VungleInterstitial.onAdEnd " + id);

    // Dismissal is forwarded only if show has set a listener.
    if (_showListener != null) {
      _showListener.interstitialDismissed();
    }
  }

  @Override
  public void onAdLoad(String id) {
    // A load that leaves nothing playable counts as no fill.
    if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
      _fetchListener.itemReady();
    } else {
      _fetchListener.itemNoFill();
    }
  }

  @Override
  public void onAdRewarded(String id) {
  }

  @Override
  public void onAdStart(String id) {
    _deps.log.logEvent(_lineItem, "VungleInterstitial.onAdStart " + id);

    // Relies on show having set _showListener before playAd.
    _showListener.interstitialShowStarted();
  }

  @Override
  public void onError(String id, VungleException exception) {
    // Before show, _showListener is null, so an error means the load failed; after show, it means
    // playback failed.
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
  public void show(InterstitialPlugin.ShowListener showListener) {
    _showListener = showListener;

    // Playback is requested only while the ad is still playable; otherwise show fails with -888
    // and Vungle is not called.
    if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
      _showListener.interstitialShowRequested();
      Vungle.playAd(_lineItem.getPlacementId(), new AdConfig(), this);
    }
    else {
      _showListener.interstitialShowFailed(-888, "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + _lineItem);
    }
  }

  private void onFetchError(VungleException exception) {
    // Vungle error code 1 is reported as no fill
    switch (exception.getExceptionCode()) {
      case 1:
        _fetchListener.itemNoFill();
        break;
      // Other codes are translated by VunglePlugin.toSayErrorCode, with the exception text as the
      // message.
      default:
        _fetchListener.itemFailed(VunglePlugin.toSayErrorCode(exception.getExceptionCode()), exception.toString());
        break;
    }
  }

  private void onShowError(VungleException exception) {
    _deps.log.logEvent(_lineItem, "VungleInterstitial.onShowError");
    _showListener.interstitialShowFailed(1, exception.toString());
  }

  /**
   * The listeners are volatile, so writes made in fetch and show are visible to whatever thread
   * runs the SDK callbacks.
   */
  private volatile PluginFetchListener _fetchListener;
  private final LineItem _lineItem;
  private final PluginDeps _deps;
  private volatile InterstitialPlugin.ShowListener _showListener;

  private VungleInterstitial(LineItem lineItem, PluginDeps deps) {
    _lineItem = lineItem;
    _deps = deps;
  }
}
