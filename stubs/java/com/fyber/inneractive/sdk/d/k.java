// Stand-in for the Fyber Marketplace (Inneractive) SDK's content-controller interface d.k: takes an events listener.
package com.fyber.inneractive.sdk.d;

public interface k<T> {
    void setEventsListener(T listener);
}
