/*
 * Declares how an ad view is handed to a host for display: showAd takes the view, a Params with an
 * optional width and height, and an optional callback told when the view is shown and when to
 * destroy it. Params are made only through Builder, which leaves both sizes null unless withSize
 * is called; None and BannerDefault are prebuilt instances.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public interface AdViewContainer {
    @UiThread
    interface AdViewCallback {
        void onShown(View view);
        void destroy();
    }

    class Params {
        public static final Params None = new Params.Builder().build();
        /**
         * Preset with the 320 by 50 banner size; None has no size.
         */
        public static final Params BannerDefault = new Params.Builder().withSize(Params.BANNER_WIDTH, Params.BANNER_HEIGHT).build();

        public static final int BANNER_WIDTH = 320;
        public static final int BANNER_HEIGHT = 50;

        final Integer _width;
        final Integer _height;

        private Params(Builder builder) {
            _width = builder._width;
            _height = builder._height;
        }

        @Nullable
        public Integer getHeight() {
            return _height;
        }

        public int getRealHeight(@NonNull Activity activity) {
            // Multiplies the stored height by the factor from Screen.getDensity and truncates, so
            // a factor of 2.5 turns 50 into 125; the height must be set.
            return (int) (_height * Screen.getDensity(activity));
        }

        public int getRealWidth(@NonNull Activity activity) {
            // Same scaling as getRealHeight, applied to the width.
            return (int) (_width * Screen.getDensity(activity));
        }

        @Nullable
        public Integer getWidth() {
            return _width;
        }

        boolean hasSize() {
            // True only when both sizes are set and positive; None gives false and BannerDefault
            // gives true.
            return (_width != null && _height != null && _width  > 0 && _height  > 0);
        }

        public static final class Builder {
            private Integer _width;
            private Integer _height;

            public Builder withSize(int width, int height) {
                // Both sizes are set together, so a Params has either both or neither.
                _width  = width;
                _height = height;
                return this;
            }

            public Params build() {
                return new Params(this);
            }
        }
    }

    @UiThread
    void showAd(View view, @NonNull Params params, @Nullable AdViewCallback adViewCallback);
}
