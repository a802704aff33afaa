package unnamed;

/**
 * Told whether a status read was parsed into the service's state.
 */
public interface ReadCallback {
    Object complete(Object success);
}
