package unnamed;

/**
 * A marker an operation's prepare step returns instead of null.
 */
public final class o8 {
    public final String name;

    public o8(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
