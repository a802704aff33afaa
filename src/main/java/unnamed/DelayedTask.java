/*
 * Runnable base holding a delay in milliseconds and the Callback it carries.
 */
package unnamed;

public abstract class DelayedTask implements Runnable {
    public long delayMillis;
    public Callback action;

    public DelayedTask(long delayMillis, Callback action) {
        this.delayMillis = delayMillis;
        this.action = action;
    }
}
