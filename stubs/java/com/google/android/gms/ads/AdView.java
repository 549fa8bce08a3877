// Stand-in for the Google Mobile Ads SDK's AdView: a 320x50 dp solid-colour view with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdListener _listener;
    private String _adUnitId;
    private AdSize _adSize = AdSize.BANNER;
    private boolean _destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(66, 133, 244));
        _paint.setColor(Color.WHITE);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(20 * getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null && !_destroyed) {
                    _listener.onAdClicked();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    /**
     * A second call simply replaces the id here; the SDK throws if the ad unit id is set more than
     * once on an AdView.
     */
    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        _adSize = adSize;
    }

    /**
     * A missing or malformed ad unit id reaches onAdFailedToLoad here, where the SDK's loadAd
     * throws IllegalStateException if the ad unit id or ad size was never set.
     */
    public void loadAd(AdRequest request) {
        final LoadAdError error = StandInLoader.check(_adUnitId, request);
        StandInLoader.post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null || _destroyed) {
                    return;
                }
                if (error != null) {
                    _listener.onAdFailedToLoad(error);
                } else {
                    _listener.onAdLoaded();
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
        setMeasuredDimension((int) (_adSize.width * density), (int) (_adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
    }
}
