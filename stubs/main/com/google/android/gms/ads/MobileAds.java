/*
 * Stand-in for the ad SDK (no ad service here): its initialisation, which is done at once and
 * answers the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Answers at once; the SDK answers when setup ends.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
