/*
 * Loads a Unity Ads BannerView for a line item and later places it in an AdViewContainer. fetch
 * posts _fetchOp to the main handler, which creates and loads a new view; onBannerLoaded puts it
 * in a static PluginAdStorage keyed by line item and signals ready. show posts work that takes the
 * stored view, makes this object its listener and hands it to the container, whose onShown
 * callback reports the view's size. destroy releases only the view that show took.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

final class UnityBanner
        implements BannerPlugin, BannerView.IListener, AdViewContainer.AdViewCallback
{
    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new UnityBanner(lineItem, deps);
        }
    };

    /**
     * Static, so it is shared by all instances and keyed by line item: a banner loaded by one
     * instance can be shown by another for the same line item.
     */
    private static final PluginAdStorage<BannerView> _storage = new PluginAdStorage<BannerView>();
    /**
     * The size comes from the container's banner width and height, matching the slot that show
     * places the view into.
     */
    private static final UnityBannerSize BANNER = new UnityBannerSize(AdViewContainer.Params.BANNER_WIDTH, AdViewContainer.Params.BANNER_HEIGHT);

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    /**
     * Written by fetch and show on the caller's thread and read on the main thread and in SDK
     * callbacks.
     */
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;
    private BannerView _viewMain;

    /**
     * Each run builds a fresh BannerView and keeps no reference to it; the view is only held once
     * onBannerLoaded stores it.
     */
    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            Activity activity = _deps.contextReference.getActivity();

            if (activity == null) {
                _fetchListener.itemNoFill();
                return;
            }

            BannerView bannerView = new BannerView(activity, _lineItem.getPlacementId(), BANNER);
            bannerView.setListener(UnityBanner.this);
            bannerView.load();
        }
    };

    @Override
    public void destroy() {
        // Only a view taken by show is destroyed here; a loaded view still in storage is left
        // alone.
        if (_viewMain != null) {
            _viewMain.destroy();
        }
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        _deps.mainHandler.post(_fetchOp);
    }

    @Override
    public void onBannerClick(BannerView view) {
        if (_showListener != null) {
            _showListener.bannerClicked();
        }
    }

    @Override
    public void onBannerFailedToLoad(BannerView view, BannerErrorInfo errorInfo) {
        // Unity's NO_FILL becomes no fill; any other error fails with code 100 and a message
        // carrying Unity's error code and text.
        if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            String message = String.format("Unity errorCode: %s, errorMessage: %s", errorInfo.errorCode.toString(), errorInfo.errorMessage);
            _fetchListener.itemFailed(100, message);
        }
    }

    @Override
    public void onBannerLeftApplication(BannerView view) {
    }

    @Override
    public void onBannerLoaded(BannerView view) {
        // swapAd returns any view already stored for this line item, and that older view is
        // destroyed so only the new one remains to be shown.
        BannerView previousAd = _storage.swapAd(_lineItem, view);

        if (previousAd != null) {
            previousAd.destroy();
        }

        _fetchListener.itemReady();
    }

    @Override
    public void onShown(View view) {
        // Reports the container view's width and height as they are at the moment it is shown.
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void show(AdViewContainer adViewContainer, ShowListener listener) {
        _showListener = listener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Kept in _viewMain so destroy can release the view later; if nothing is stored,
                // the show fails with -888.
                _viewMain = _storage.dequeueAd(_lineItem);

                if (_viewMain == null) {
                    _showListener.bannerShowFailed(
                        -888,
                        "Unity has no loaded banner"
                    );
                    return;
                }

                // Pointing the listener at this instance routes clicks to its show listener, which
                // matters when another instance loaded the view.
                _viewMain.setListener(UnityBanner.this);
                adViewContainer.showAd(
                    _viewMain,
                    AdViewContainer.Params.BannerDefault,
                    UnityBanner.this
                );
            }
        });
    }

    private UnityBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }
}
