// Stand-in for the Fyber Marketplace (Inneractive) SDK's InneractiveFullscreenVideoContentController: passes video events on.
package com.fyber.inneractive.sdk.external;

import com.fyber.inneractive.sdk.d.k;

public class InneractiveFullscreenVideoContentController implements k<VideoContentListener> {
    VideoContentListener listener;

    public InneractiveFullscreenVideoContentController() {
    }

    @Override
    public void setEventsListener(VideoContentListener listener) {
        this.listener = listener;
    }
}
