package unnamed;

/**
 * Stores the fields of a waiter; INSTANCE is the shared instance.
 */
public final class AtomicHelper {
    public static final AtomicHelper INSTANCE = new AtomicHelper();

    public final void putThread(ThreadWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
