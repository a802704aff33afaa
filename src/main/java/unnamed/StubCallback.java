package unnamed;

/**
 * For commands sent on the service's own account (stream rate, alarm stop): nobody waits for the
 * result, which the service already logs and publishes.
 */
public final class StubCallback implements CommandCallback {
    public final int kind;

    public StubCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object complete(Object success, Object value) {
        return Unit.INSTANCE;
    }
}
