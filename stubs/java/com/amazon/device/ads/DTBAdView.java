// Stand-in for the APS SDK's DTBAdView: renders a bid as a 320x50 dp solid-colour view with the
// word "Ad"; its impression fires when it is attached to a window.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Map;

public class DTBAdView extends View {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DTBAdBannerListener _listener;
    private boolean _destroyed;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        _listener = listener;
        setBackgroundColor(Color.rgb(255, 153, 0));
        _paint.setColor(Color.BLACK);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(20 * getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_destroyed) {
                    _listener.onAdClicked(DTBAdView.this);
                }
            }
        });
    }

    /**
     * Only posts onAdLoaded on the main looper and ignores renderData, so nothing is loaded or
     * rendered, unlike the SDK's view, which renders the bid's creative.
     */
    public void fetchAd(final Map<String, Object> renderData) {
        DTBAdRequest.main.post(new Runnable() {
            @Override
            public void run() {
                if (_destroyed) {
                    return;
                }
                _listener.onAdLoaded(DTBAdView.this);
            }
        });
    }

    public void destroy() {
        _destroyed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!_destroyed) {
            _listener.onImpressionFired(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (320 * density), (int) (50 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
    }
}
