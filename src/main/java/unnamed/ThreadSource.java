package unnamed;

/**
 * A source of the thread that work runs on.
 */
public abstract class ThreadSource {
    public abstract Thread getThread();
}
