// Stand-in for the Fyber Marketplace (Inneractive) SDK's VideoContentListener: video progress events.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onCompleted();
    void onPlayerError();
    void onProgress(int total, int position);
}
