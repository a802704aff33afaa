package unnamed;

public class LockFreeHead extends LockFreeNode {
    /**
     * Links result right after this node, ahead of what followed it.
     */
    public final void addNext(AddedNode result) {
        Object following;
        do {
            following = NEXT.get(this);
            result.next = following;
        } while (!NEXT.compareAndSet(this, following, result));
    }
}
