package app.ui.camera;

/**
 * A single shared instance is enough because it holds no state.
 */
public final class NoOpCallback implements b.c.b.a.a.t.c_2 {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    /**
     * The status is ignored.
     */
    public final void a(b.c.b.a.a.t.b_2 status) {
    }
}
