package unnamed;

/**
 * Two-argument callback: a success flag and a value (a message or the bytes of a GATT answer).
 */
public interface CommandCallback {
    Object complete(Object success, Object value);
}
