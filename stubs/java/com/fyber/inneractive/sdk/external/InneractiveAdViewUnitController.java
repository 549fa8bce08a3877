// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveAdViewUnitController: binds a
// filled spot into a layout as a 320x50 dp solid-colour view with the word "Ad"; its impression
// fires when the view is attached to a window, a tap is a click.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener _listener;

    public InneractiveAdViewUnitController() {
    }

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        _listener = listener;
    }

    public void bindView(ViewGroup parent) {
        if (spot != null && spot.spend()) {
            parent.addView(new AdBanner(parent.getContext()));
        }
    }

    private final class AdBanner extends View {
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        AdBanner(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0, 150, 136));
            _paint.setColor(Color.WHITE);
            _paint.setTextAlign(Paint.Align.CENTER);
            _paint.setTextSize(20 * getResources().getDisplayMetrics().density);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_listener != null) {
                        _listener.onAdClicked(spot);
                    }
                }
            });
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (_listener != null) {
                _listener.onAdImpression(spot);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float density = getResources().getDisplayMetrics().density;
            // Fixed at 320x50 dp whatever the measure specs ask; the real SDK sizes its view from
            // the ad that filled.
            setMeasuredDimension((int) (320 * density), (int) (50 * density));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
        }
    }
}
