/*
 * An immutable pair of one l1 and one g0, set once when constructed.
 */
package unnamed;

public final class FieldPair {
    public final l1 first;
    public final g0 second;

    public FieldPair(l1 first, g0 second) {
        this.first = first;
        this.second = second;
    }
}
