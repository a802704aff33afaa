package unnamed;

public final class FixedThreadSource extends v5 {
    public final Thread thread;

    /**
     * f() always returns this thread, because the final field is never reassigned.
     */
    public FixedThreadSource(Thread thread) {
        this.thread = thread;
    }

    @Override // unnamed.v5
    public final Thread f() {
        return this.thread;
    }
}
