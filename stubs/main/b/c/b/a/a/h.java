/*
 * Stand-in for the ad SDK (no ad service here): the interstitial. With no ad server nothing ever
 * loads, so it never shows.
 */
package b.c.b.a.a;

import android.content.Context;

public final class h {
    /** The loader that PreviewActivity drives: this interstitial itself. */
    public final h a = this;

    public h(Context context) {
    }

    /** Sets the ad unit. */
    public void a(String adUnitId) {
    }

    /** Loads an ad for the request; there is none to load. */
    public void a(d request) {
    }

    /** Whether an ad has loaded. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad. */
    public void c() {
    }
}
