package unnamed;

/**
 * A node that an operation links into the list.
 */
public class AddedNode extends LockFreeNode {
}
