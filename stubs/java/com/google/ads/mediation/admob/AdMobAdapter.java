// Stand-in for the AdMob mediation adapter class; only its class literal keys a request's extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
