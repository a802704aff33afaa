package unnamed;

/**
 * The value two-argument callbacks return: they answer through their effects, not a result.
 */
public final class ri {
    public static final ri a = new ri();
}
