/*
 * Stand-in for the ad SDK (no ad service here): an ad request, built by d.a. It asks for nothing.
 */
package b.c.b.a.a;

public final class d {
    /** What the interstitial loads: the request itself. */
    public final d a = this;

    public static final class a {

        public d a() {
            return new d();
        }
    }
}
