package unnamed;

public class la extends bc {
    /**
     * Links result right after this node, ahead of what followed it.
     */
    public final void j(vc result) {
        Object following;
        do {
            following = c.get(this);
            result.next = following;
        } while (!c.compareAndSet(this, following, result));
    }
}
