/*
 * Stand-in for the ad SDK (no ad service here): its one instance, which initialises at once and
 * answers the listener.
 */
package b.c.b.a.e.a;

import android.content.Context;

import b.c.b.a.a.t.b_2;
import b.c.b.a.a.t.c_2;

public final class ce2 {
    private static final ce2 INSTANCE = new ce2();

    public static ce2 b() {
        return INSTANCE;
    }

    public void a(Context context, String applicationCode, c_2 listener) {
        listener.a(new b_2());
    }
}
