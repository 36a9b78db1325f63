/*
 * Stand-in for the ad SDK (no ad service here): an ad request, built by AdRequest.Builder. It asks
 * for nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
