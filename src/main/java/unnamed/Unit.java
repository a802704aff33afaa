package unnamed;

/**
 * The value two-argument callbacks return: they answer through their effects, not a result.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();
}
