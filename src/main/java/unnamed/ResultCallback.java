package unnamed;

/**
 * Reply channel of the UI layer: one answer per call, and the sink for pushed events.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
