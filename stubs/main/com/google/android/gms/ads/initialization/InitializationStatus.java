/*
 * Stand-in for the ad SDK (no ad service here): the initialisation status handed to
 * OnInitializationCompleteListener. It carries nothing, as no listener reads it.
 */
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
