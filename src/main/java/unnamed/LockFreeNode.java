package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a lock-free list; next may hold an operation in progress instead of a node.
 */
public class LockFreeNode {
    public volatile Object next;
    public static final AtomicReferenceFieldUpdater<LockFreeNode, Object> NEXT =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeNode.class, Object.class, "next");
}
