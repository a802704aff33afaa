package unnamed;

/**
 * Base of the insets builders: a() applies the insets set per type, b() builds.
 */
public abstract class pj {
    public void a() {
        // Nothing is set per type through these builders, so there is nothing to apply.
    }

    public abstract xj b();
}
