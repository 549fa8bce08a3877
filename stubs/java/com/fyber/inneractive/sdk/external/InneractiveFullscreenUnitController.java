// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveFullscreenUnitController: shows a
// filled spot full screen; the ad makes its impression and is dismissed by itself after a short
// while (its video content completes first). It draws nothing.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

import com.fyber.inneractive.sdk.d.k;

import java.util.ArrayList;
import java.util.List;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListener _listener;
    private final List<k<?>> _contents = new ArrayList<>();

    public InneractiveFullscreenUnitController() {
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        _listener = listener;
    }

    public void addContentController(k<?> content) {
        _contents.add(content);
    }

    /**
     * Only a null activity is refused and no screen opens, unlike the SDK, which starts its own
     * full-screen activity to show the ad.
     */
    public void show(final Activity activity) {
        InneractiveAdSpot.main.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || spot == null || !spot.spend()) {
                    _listener.onAdEnteredErrorState(spot, new AdDisplayError("The spot has no ad to show"));
                    return;
                }
                _listener.onAdImpression(spot);
                InneractiveAdSpot.main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Video content listeners only ever get onCompleted here, once, when the
                        // ad closes; the SDK also reports onProgress while its video plays.
                        for (k<?> content : _contents) {
                            if (content instanceof InneractiveFullscreenVideoContentController) {
                                VideoContentListener video = ((InneractiveFullscreenVideoContentController) content).listener;
                                if (video != null) {
                                    video.onCompleted();
                                }
                            }
                        }
                        _listener.onAdDismissed(spot);
                    }
                }, InneractiveAdSpot.SHOW_MILLIS);
            }
        });
    }
}
