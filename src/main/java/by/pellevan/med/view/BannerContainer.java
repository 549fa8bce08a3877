package by.pellevan.med.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.common.ContextReference;

/**
 * Puts banner views into the current activity, at the top or the bottom, centred. The container
 * owns a layout that holds one banner at a time; a new banner replaces the old one, whose
 * callback is destroyed. All methods run on the UI thread.
 */
public final class BannerContainer implements AdViewContainer {
    private final ContextReference _contextReference;
    private BannerPosition _position = BannerPosition.Bottom;
    private FrameLayout _layout;
    private View _view;
    private AdViewCallback _callback;

    public BannerContainer(ContextReference contextReference) {
        _contextReference = contextReference;
    }

    /**
     * Moves a banner that is on screen as well.
     */
    public void setPosition(BannerPosition position) {
        _position = position;
        if (_layout != null && _layout.getParent() != null) {
            _layout.setLayoutParams(getLayoutParams());
        }
    }

    /**
     * The view is sized from params when they have a size, otherwise it wraps its content.
     * onShown comes once the view has been laid out. Without an activity the view is dropped.
     */
    @Override
    public void showAd(View view, @NonNull Params params, @Nullable final AdViewCallback callback) {
        removeView();
        Activity activity = _contextReference.getActivity();
        if (activity == null) {
            if (callback != null) {
                callback.destroy();
            }
            return;
        }
        attachLayout(activity);

        FrameLayout.LayoutParams viewParams = params.hasSize()
                ? new FrameLayout.LayoutParams(params.getRealWidth(activity), params.getRealHeight(activity))
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _view = view;
        _callback = callback;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                if (callback != null && v == _view) {
                    callback.onShown(v);
                }
            }
        });
        _layout.addView(view, viewParams);
    }

    /**
     * Takes the banner and the container's layout out of the activity.
     */
    public void hide() {
        removeView();
        if (_layout != null && _layout.getParent() != null) {
            ((ViewGroup) _layout.getParent()).removeView(_layout);
        }
    }

    /**
     * The callback is destroyed first, so a plugin that unhooks its own view finds it still in
     * place.
     */
    private void removeView() {
        View view = _view;
        AdViewCallback callback = _callback;
        _view = null;
        _callback = null;
        if (callback != null) {
            callback.destroy();
        }
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The layout is moved into the current activity's content view when the activity changed.
     */
    private void attachLayout(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (_layout == null || _layout.getContext() != activity) {
            if (_layout != null && _layout.getParent() != null) {
                ((ViewGroup) _layout.getParent()).removeView(_layout);
            }
            _layout = new FrameLayout(activity);
        }
        if (_layout.getParent() != content) {
            content.addView(_layout, getLayoutParams());
        }
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        int vertical = _position == BannerPosition.Top ? Gravity.TOP : Gravity.BOTTOM;
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                vertical | Gravity.CENTER_HORIZONTAL);
    }
}
