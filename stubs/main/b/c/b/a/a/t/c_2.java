/*
 * Stand-in for the ad SDK (no ad service here): the listener that hears when initialisation is done.
 */
package b.c.b.a.a.t;

public interface c_2 {

    void a(b_2 status);
}
