package unnamed;

public final class ThreadWaiter {
    /**
     * Shared node built with the empty constructor, so its thread starts unset.
     */
    public static final ThreadWaiter SENTINEL = new ThreadWaiter(0);
    public volatile Thread thread;
    public volatile ThreadWaiter next;

    /**
     * Hands this node and the current thread to AtomicHelper, so construct it on the thread it
     * represents.
     */
    public ThreadWaiter() {
        AtomicHelper.INSTANCE.putThread(this, Thread.currentThread());
    }

    // Leaves the thread unset; used for the sentinel
    public ThreadWaiter(int i) {
    }
}
