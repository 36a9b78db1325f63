/*
 * Stand-in for a helper of the compiled support library that the activities call right after
 * setContentView. Its callers don't say what it did and nothing reads its effect, so it does nothing.
 */
package a.b.k;

import android.app.Activity;

public final class v {

    public static void b(Activity activity) {
    }
}
