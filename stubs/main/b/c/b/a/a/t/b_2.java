/*
 * Stand-in for the ad SDK (no ad service here): the initialisation status handed to c_2. It carries
 * nothing, as no listener reads it.
 */
package b.c.b.a.a.t;

public final class b_2 {
}
