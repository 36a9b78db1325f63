/*
 * Stand-in for the ad SDK (no ad service here): the interstitial. With no ad server nothing ever
 * loads, so it never shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Loads an ad for the request; there is none to load. */
    public void loadAd(AdRequest request) {
    }

    /** Whether an ad has loaded. */
    public boolean isLoaded() {
        // Always false; the SDK's turns true once an ad loads.
        return false;
    }

    /** Shows the loaded ad. */
    public void show() {
    }
}
