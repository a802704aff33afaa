package unnamed;

/**
 * Stores the fields of a waiter; h is the shared instance.
 */
public final class p {
    public static final p h = new p();

    public final void l(ThreadWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
