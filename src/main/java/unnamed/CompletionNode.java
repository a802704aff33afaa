package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CompletionNode extends NodeOperation {
    public AddedNode result;
    public final StateHolder parent;
    public final HolderState expected;
    public final LockFreeHead head;

    public CompletionNode(LockFreeHead head, StateHolder parent, HolderState expected) {
        super();
        this.parent = parent;
        this.expected = expected;
        this.head = head;
    }

    @Override // unnamed.NodeOperation
    public final Symbol prepare(Object obj) {
        // Returns null to go ahead only while the parent's state is still the expected value.
        // Otherwise it returns CONDITION_FALSE.
        if (this.parent.getState() == this.expected) {
            return null;
        }
        return Symbol.CONDITION_FALSE;
    }

    @Override // unnamed.NodeOperation
    public final void complete(Object obj, Object failure) {
        LockFreeNode affected = (LockFreeNode) obj;
        boolean succeeded = failure == null;
        LockFreeHead head_node = this.head;
        // On success head takes this node's place and on failure result does. If that value is
        // null, nothing is swapped.
        LockFreeNode completed_value = succeeded ? head_node : this.result;
        if (completed_value != null) {
            AtomicReferenceFieldUpdater cas_head = LockFreeNode.NEXT;
            do {
                if (cas_head.compareAndSet(affected, this, completed_value)) {
                    // addNext runs only after this thread's own successful swap, so head receives the
                    // result at most once.
                    if (succeeded) {
                        AddedNode result = this.result;
                        result.getClass();
                        head_node.addNext(result);
                        return;
                    }
                    return;
                }
            } while (cas_head.get(affected) == this);
        }
    }
}
