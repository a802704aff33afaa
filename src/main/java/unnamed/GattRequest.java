package unnamed;

/**
 * One queued GATT operation; kind names the GattCallback answer that completes it.
 */
public final class GattRequest {
    public final String kind;
    public final GattOperation operation;
    public final CommandCallback callback;

    public GattRequest(String kind, GattOperation operation, CommandCallback callback) {
        this.kind = kind;
        this.operation = operation;
        this.callback = callback;
    }
}
