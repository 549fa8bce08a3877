// Stand-in for the Vungle SDK's VungleBanner: a 320x50 dp solid-colour view with the word "Ad"; it
// starts when first attached to a window, a tap is a click, and destroyAd ends it.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class VungleBanner extends View {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String _placementId;
    private final PlayAdCallback _callback;
    private boolean _started;
    private boolean _destroyed;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        _placementId = placementId;
        _callback = callback;
        setBackgroundColor(Color.rgb(230, 57, 70));
        _paint.setColor(Color.WHITE);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(20 * getResources().getDisplayMetrics().density);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_destroyed) {
                    _callback.onAdClick(_placementId);
                }
            }
        });
    }

    /**
     * This stub ignores the flag, whereas the Vungle SDK uses it to pause or resume the banner as
     * it is hidden or shown.
     */
    public void setAdVisibility(boolean visible) {
    }

    public void destroyAd() {
        if (_destroyed) {
            return;
        }
        _destroyed = true;
        if (_started) {
            _callback.onAdEnd(_placementId, true, false);
            _callback.onAdEnd(_placementId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!_started && !_destroyed) {
            _started = true;
            _callback.onAdStart(_placementId);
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
