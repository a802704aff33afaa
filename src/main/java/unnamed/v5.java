package unnamed;

/**
 * A source of the thread that work runs on.
 */
public abstract class v5 {
    public abstract Thread f();
}
