/*
 * Supplies one shared, stateless Mobile Ads initialization listener that ignores the result.
 */
package app.ui.camera;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class NoOpCallback implements OnInitializationCompleteListener {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    /**
     * Discards the status, so callers learn nothing about how initialization went.
     */
    public final void onInitializationComplete(InitializationStatus status) {
    }
}
