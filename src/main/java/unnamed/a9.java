package unnamed;

/**
 * One-argument function.
 */
public interface a9 {
    Object h(Object value);
}
