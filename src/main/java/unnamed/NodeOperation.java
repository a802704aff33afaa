package unnamed;

/**
 * A two-phase operation on a node: prepare returns null to go ahead, complete gets the failure
 * or null.
 */
public abstract class NodeOperation {
    public abstract Symbol prepare(Object affected);

    public abstract void complete(Object affected, Object failure);
}
