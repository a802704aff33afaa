package unnamed;

public final class FixedThreadSource extends ThreadSource {
    public final Thread thread;

    /**
     * getThread() always returns this thread, because the final field is never reassigned.
     */
    public FixedThreadSource(Thread thread) {
        this.thread = thread;
    }

    @Override // unnamed.ThreadSource
    public final Thread getThread() {
        return this.thread;
    }
}
