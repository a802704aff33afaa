package unnamed;

/**
 * Keeps the process state that the dispatched events lead to.
 */
public final class LifecycleRegistry {
    public int state;

    public final void handleLifecycleEvent(LifecycleEvent event) {
        state = event.state;
    }
}
