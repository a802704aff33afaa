package unnamed;

/**
 * A marker an operation's prepare step returns instead of null.
 */
public final class Symbol {
    /**
     * Returned by a prepare step whose condition no longer holds.
     */
    public static final Symbol CONDITION_FALSE = new Symbol("CONDITION_FALSE");

    public final String name;

    public Symbol(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
