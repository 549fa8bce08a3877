/*
 * Wraps an Inneractive ad spot as a banner plugin. fetch creates a spot with a view unit
 * controller and requests an ad; on success the spot goes into a static storage shared by every
 * instance for the same line item, replacing and destroying any older one. show later runs on the
 * main handler, dequeues that spot, binds it into a new RelativeLayout and passes the layout to
 * the container. The dequeued spot is kept in _spotMain so destroy can release it. Clicks and the
 * shown view's size are forwarded to the show listener.
 */
package by.pellevan.med.plugins.fyber;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMed;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

public class FyberBanner implements BannerPlugin, InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener, AdViewContainer.AdViewCallback {
    /**
     * Only way to build an instance, because the constructor is private.
     */
    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FyberBanner(lineItem, deps);
        }
    };

    /**
     * Static, so a spot fetched by one instance can be shown by another instance that holds the
     * same line item.
     */
    private static final PluginAdStorage<InneractiveAdSpot> _storage = new PluginAdStorage<>();

    /**
     * Volatile because show writes it on the caller's thread while the posted runnable and SDK
     * callbacks read it later.
     */
    private volatile ShowListener _showListener;
    /**
     * Set only inside the posted show runnable; it stays null until a show has dequeued a spot.
     */
    private InneractiveAdSpot _spotMain;

    private volatile PluginFetchListener _fetchListener;

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    @Override
    public void destroy() {
        // Null when no show has dequeued a spot, so there is nothing to release.
        if (_spotMain != null) {
            _spotMain.destroy();
        }
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // An ad already stored for this line item counts as ready, and no new request is made.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.setMediationName("SayMed");
        spot.setMediationVersion(SayMed.SDK_CANONICAL_VERSION);
        // The spot must carry a view unit controller, because show casts the selected controller
        // to this type.
        InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();
        spot.addUnitController(controller);
        InneractiveAdRequest request = new InneractiveAdRequest(_lineItem.getPlacementId());
        // The listener is set before requestAd, so the success or failure callback reaches this
        // object.
        spot.setRequestListener(this);
        spot.requestAd(request);
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        _showListener.bannerClicked();
    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
    }

    @Override
    public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        // A failed spot is released here and never stored.
        inneractiveAdSpot.destroy();
        // A no-fill result gets its own callback; any other code is mapped through FyberPlugin and
        // sent with the code's text as the message.
        if(inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(FyberPlugin.toSayErrorCode(inneractiveErrorCode), inneractiveErrorCode.toString());
        }
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // swapAd returns the spot it replaces, or null when none was stored, so at most one loaded
        // spot is kept per line item.
        InneractiveAdSpot old = _storage.swapAd(_lineItem, inneractiveAdSpot);
        if(old != null) {
            old.destroy();
        }
        _fetchListener.itemReady();
    }

    @Override
    public void onShown(View bannerView) {
        // The size comes from the view's width and height at the moment the container reports it
        // shown.
        _showListener.bannerShown(bannerView.getWidth(), bannerView.getHeight());
    }

    @Override
    public void show(final AdViewContainer adViewContainer, BannerPlugin.ShowListener listener) {
        _showListener = listener;
        // View work is posted to the main handler; the listener is assigned first so the runnable
        // and later callbacks can use it.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without an activity no view can be built; the spot stays stored for a later show.
                Activity activity = _deps.contextReference.getActivity();
                if (activity == null) {
                    _showListener.bannerShowFailed(-888, "FyberBanner activity is null");
                    return;
                }
                // After this dequeue, another show for the same line item fails until a new fetch
                // stores a spot.
                _spotMain = _storage.dequeueAd(_lineItem);
                if(_spotMain == null) {
                    _showListener.bannerShowFailed(-888, "FyberBanner has no loaded ads");
                    return;
                }
                RelativeLayout relativeLayout = new RelativeLayout(activity);
                // The cast relies on fetch having added an InneractiveAdViewUnitController to the
                // spot.
                InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController) _spotMain.getSelectedUnitController();
                controller.setEventsListener(FyberBanner.this);
                controller.bindView(relativeLayout);
                // Passing this as the callback makes the container call onShown, which reports the
                // banner size.
                adViewContainer.showAd(relativeLayout, AdViewContainer.Params.BannerDefault, FyberBanner.this);
            }
        });
    }

    //region Constructor
    private FyberBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }
    //endregion
}
