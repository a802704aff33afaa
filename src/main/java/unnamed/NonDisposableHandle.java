package unnamed;

/**
 * Handle whose dispose does nothing and which never reports a cancelled child.
 */
public final class NonDisposableHandle implements DisposableHandle, ChildHandle {
    /**
     * Stateless, so this one shared instance can be handed out wherever a no-op handle is needed.
     */
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean childCancelled(final Throwable cause) {
        return false;
    }

    @Override
    public final String toString() {
        return "NonDisposableHandle";
    }
}
