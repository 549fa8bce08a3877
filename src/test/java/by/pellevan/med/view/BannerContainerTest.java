package by.pellevan.med.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.common.ContextReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerContainerTest {
    private static final class Callback implements AdViewContainer.AdViewCallback {
        View shown;
        boolean destroyed;
        @Override public void onShown(View view) { shown = view; }
        @Override public void destroy() { destroyed = true; }
    }

    private static int gravity(View view) {
        return ((FrameLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).gravity;
    }

    @Test
    public void placesSizesReplacesAndHides() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerContainer container = new BannerContainer(new ContextReference() {
            @Override public Activity getActivity() { return activity; }
            @Override public Context getAppContext() { return activity.getApplicationContext(); }
            @Override public WeakReference<Activity> getWeakActivity() { return new WeakReference<>(activity); }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        float density = activity.getResources().getDisplayMetrics().density;

        container.setPosition(BannerPosition.Top);
        View first = new View(activity);
        Callback firstCallback = new Callback();
        container.showAd(first, AdViewContainer.Params.BannerDefault, firstCallback);
        // onShown waits for the layout.
        assertNull(firstCallback.shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(first, firstCallback.shown);
        ViewGroup layout = (ViewGroup) first.getParent();
        assertSame(content, layout.getParent());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, gravity(first));
        assertEquals((int) (320 * density), first.getWidth());
        assertEquals((int) (50 * density), first.getHeight());

        container.setPosition(BannerPosition.Bottom);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(first));

        // A new banner replaces the old one, whose callback is destroyed; no size wraps content.
        View second = new View(activity);
        Callback secondCallback = new Callback();
        container.showAd(second, AdViewContainer.Params.None, secondCallback);
        assertTrue(firstCallback.destroyed);
        assertNull(first.getParent());
        assertSame(layout, second.getParent());
        assertEquals(1, layout.getChildCount());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, second.getLayoutParams().width);

        container.hide();
        assertTrue(secondCallback.destroyed);
        assertNull(second.getParent());
        assertNull(layout.getParent());
    }
}
