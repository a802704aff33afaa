package unnamed;

/**
 * The sequence of the command in flight; pending is false while its acknowledgement is awaited.
 */
public final class WriteTracker {
    public int sequence;
    public boolean pending;
}
