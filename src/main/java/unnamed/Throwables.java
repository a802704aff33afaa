package unnamed;

public final class Throwables {
    /**
     * A throwable cannot suppress itself, so that case is skipped.
     */
    public static void addSuppressed(Throwable error, Throwable suppressed) {
        if (error != suppressed) error.addSuppressed(suppressed);
    }
}
