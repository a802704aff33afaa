/*
 * One-method interface that is passed a child's cancellation cause and answers with a boolean.
 */
package unnamed;

public interface ChildHandle {
    boolean childCancelled(Throwable cause);
}
