/*
 * Checks BannerContainer on a Robolectric activity. A banner view passed with no size params gets
 * a WRAP_CONTENT width and is placed inside a parent layout anchored bottom-center. A later
 * setPosition call then re-anchors that same parent while the banner stays shown.
 */
package by.pellevan.med.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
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

/**
 * What the banner test in PlacementsTest does not reach: a banner without a size, and one
 * moved while it is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerContainerTest {
    @Test
    public void wrapsABannerWithoutSizeAndMovesItWhileOnScreen() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous ContextReference answers every lookup with the one test activity, so every
        // context the container asks for comes from it.
        BannerContainer container = new BannerContainer(new ContextReference() {
            @Override public Activity getActivity() { return activity; }
            @Override public Context getAppContext() { return activity.getApplicationContext(); }
            @Override public WeakReference<Activity> getWeakActivity() { return new WeakReference<>(activity); }
        });
        View banner = new View(activity);
        container.showAd(banner, AdViewContainer.Params.None, null);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner.getLayoutParams().width);
        // Gravity is read from the banner's parent rather than the banner, because the position is
        // applied to the wrapping layout.
        View layout = (View) banner.getParent();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);

        // The parent fetched earlier is checked again, so the test passes only if the move changes
        // that on-screen layout's params.
        container.setPosition(BannerPosition.Top);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
    }
}
