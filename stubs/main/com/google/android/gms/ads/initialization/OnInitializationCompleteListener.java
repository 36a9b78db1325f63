/*
 * Stand-in for the ad SDK (no ad service here): the listener that hears when initialisation is done.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
