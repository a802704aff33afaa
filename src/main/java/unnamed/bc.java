package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a lock-free list; next may hold an operation in progress instead of a node.
 */
public class bc {
    public volatile Object next;
    public static final AtomicReferenceFieldUpdater<bc, Object> c =
            AtomicReferenceFieldUpdater.newUpdater(bc.class, Object.class, "next");
}
