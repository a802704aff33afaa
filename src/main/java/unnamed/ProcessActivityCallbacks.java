/*
 * Per-activity callbacks that forward post-resume to the owner and count started activities.
 * ON_START is dispatched on the first start after a stop was sent.
 */
package unnamed;

import android.app.Activity;

public final class ProcessActivityCallbacks extends EmptyActivityLifecycleCallbacks {
    final ProcessLifecycleOwner owner;

    public ProcessActivityCallbacks(final ProcessLifecycleOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onActivityPostResumed(
            Activity activity
    ) {
        activity.getClass();
        owner.activityResumed();
    }

    @Override
    public void onActivityPostStarted(
            Activity activity
    ) {
        activity.getClass();
        // For example, a count of 0 becoming 1 with stopSent true dispatches ON_START and clears
        // stopSent, so later starts do not repeat it.
        if (++owner.startedCounter == 1 && owner.stopSent) {
            owner.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            owner.stopSent = false;
        }
    }
}
