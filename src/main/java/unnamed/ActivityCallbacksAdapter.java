/*
 * Tracks activity lifecycle for a process-wide owner: pausing and stopping lower the owner's
 * resumed and started counters, and each activity about to be created gets a
 * ProcessActivityCallbacks registered for its post-start and post-resume events. When the resumed
 * count drops to zero, the owner's delayed pause runnable is posted after 700 ms. When the started
 * count drops to zero after a pause was sent, ON_STOP is dispatched and stopSent is set so a later
 * start can dispatch ON_START. Below API 29, the report fragment's listener is wired instead.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

public final class ActivityCallbacksAdapter extends EmptyActivityLifecycleCallbacks {
    final ProcessLifecycleOwner owner;

    public ActivityCallbacksAdapter(final ProcessLifecycleOwner owner) {
        super();
        this.owner = owner;
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public void onActivityCreated(
            Activity activity,
            Bundle savedInstanceState
    ) {
        activity.getClass();
        if (Build.VERSION.SDK_INT < 29) {
            // On API 29+, the callbacks are registered directly in onActivityPreCreated
            // The report fragment must already be attached under this tag; if it is missing,
            // getClass() throws.
            Fragment fragment = activity.getFragmentManager()
                    .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
            fragment.getClass();
            ((ReportFragment) fragment).processListener = owner.initializationListener;
        }
    }

    @Override
    public void onActivityPaused(
            Activity activity
    ) {
        activity.getClass();
        // Pre-decrement means the check sees the count without this activity, e.g. a single
        // resumed activity goes 1 to 0 and schedules the pause.
        if (--owner.resumedCounter == 0) {
            owner.handler.postDelayed(owner.delayedPauseRunnable, 700L);
        }
    }

    @Override
    public void onActivityPreCreated(
            Activity activity,
            Bundle savedInstanceState
    ) {
        activity.getClass();
        ActivityCallbacksRegistrar.register(activity, new ProcessActivityCallbacks(owner));
    }

    @Override
    public void onActivityStopped(
            Activity activity
    ) {
        activity.getClass();
        // ON_STOP is dispatched only once pauseSent is true, so a stop never precedes the pause.
        if (--owner.startedCounter == 0 && owner.pauseSent) {
            owner.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            owner.stopSent = true;
        }
    }
}
