// Stand-in for the Unity Ads SDK's BannerView: a solid-colour view with the word "Ad" at the size
// asked for. It loads for a placement id of a letter then letters, digits or '_' once Unity Ads is
// initialized, and fails with NATIVE_ERROR otherwise. Events come on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.unity3d.ads.UnityAds;

public class BannerView extends View {
    public interface IListener {
        void onBannerLoaded(BannerView view);
        void onBannerClick(BannerView view);
        void onBannerFailedToLoad(BannerView view, BannerErrorInfo errorInfo);
        void onBannerLeftApplication(BannerView view);
    }

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String _placementId;
    private final UnityBannerSize _size;
    private IListener _listener;
    private boolean _destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        _placementId = placementId;
        _size = size;
        setBackgroundColor(Color.rgb(34, 34, 34));
        _paint.setColor(Color.WHITE);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(20 * getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null && !_destroyed) {
                    _listener.onBannerClick(BannerView.this);
                }
            }
        });
    }

    public void setListener(IListener listener) {
        _listener = listener;
    }

    /**
     * Loading makes no ad request here: the result depends only on Unity Ads being initialized and
     * on the placement id's form, whereas the Unity Ads SDK asks its servers and can also fail
     * with NO_FILL.
     */
    public void load() {
        UnityAds.main.post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null || _destroyed) {
                    return;
                }
                if (!UnityAds.isInitialized()) {
                    _listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("Unity Ads is not initialized", BannerErrorCode.NATIVE_ERROR));
                } else if (_placementId == null || !_placementId.matches("[A-Za-z][A-Za-z0-9_]*")) {
                    _listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("No placement '" + _placementId + "'", BannerErrorCode.NATIVE_ERROR));
                } else {
                    _listener.onBannerLoaded(BannerView.this);
                }
            }
        });
    }

    public void destroy() {
        _destroyed = true;
        _listener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (_size.width * density), (int) (_size.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A fixed "Ad" label is drawn in place of the ad content that the SDK's BannerView shows.
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
    }
}
