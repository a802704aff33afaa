package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CompletionNode extends f1 {
    public vc result;
    public final pa parent;
    public final x9 expected;
    public final la head;

    public CompletionNode(la head, pa parent, x9 expected) {
        super();
        this.parent = parent;
        this.expected = expected;
        this.head = head;
    }

    @Override // unnamed.f1
    public final o8 c(Object obj) {
        // Returns null to go ahead only while the parent's x() is still the expected value.
        // Otherwise it returns ea.d.
        if (this.parent.x() == this.expected) {
            return null;
        }
        return ea.d;
    }

    @Override // unnamed.f1
    public final void a(Object obj, Object failure) {
        bc affected = (bc) obj;
        boolean succeeded = failure == null;
        la head_node = this.head;
        // On success head takes this node's place and on failure result does. If that value is
        // null, nothing is swapped.
        bc completed_value = succeeded ? head_node : this.result;
        if (completed_value != null) {
            AtomicReferenceFieldUpdater cas_head = bc.c;
            do {
                if (cas_head.compareAndSet(affected, this, completed_value)) {
                    // j runs only after this thread's own successful swap, so head receives the
                    // result at most once.
                    if (succeeded) {
                        vc result = this.result;
                        result.getClass();
                        head_node.j(result);
                        return;
                    }
                    return;
                }
            } while (cas_head.get(affected) == this);
        }
    }
}
