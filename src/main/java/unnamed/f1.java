package unnamed;

/**
 * A two-phase operation on a node: c prepares (null to go ahead), a completes with the failure
 * or null.
 */
public abstract class f1 {
    public abstract o8 c(Object affected);

    public abstract void a(Object affected, Object failure);
}
