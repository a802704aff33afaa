package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The lifecycle of the whole process: started while any activity is started, resumed while any
 * is resumed. Pause and stop wait 700 ms, so a configuration change does not send them.
 */
public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LifecycleRegistry registry = new LifecycleRegistry();
    public final Runnable delayedPauseRunnable = () -> {
        if (resumedCounter == 0) {
            pauseSent = true;
            registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
        }
        if (startedCounter == 0 && pauseSent) {
            registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            stopSent = true;
        }
    };
    /**
     * Below API 29 the report fragment feeds starts and resumes in.
     */
    public final ReportFragment.Listener initializationListener = new ReportFragment.Listener() {
        @Override
        public void onStart() {
            if (++startedCounter == 1 && stopSent) {
                registry.handleLifecycleEvent(LifecycleEvent.ON_START);
                stopSent = false;
            }
        }

        @Override
        public void onResume() {
            activityResumed();
        }
    };

    public final void activityResumed() {
        if (++resumedCounter == 1) {
            if (pauseSent) {
                registry.handleLifecycleEvent(LifecycleEvent.ON_RESUME);
                pauseSent = false;
            } else {
                // The pause was not sent yet: the process never stopped being resumed.
                handler.removeCallbacks(delayedPauseRunnable);
            }
        }
    }
}
