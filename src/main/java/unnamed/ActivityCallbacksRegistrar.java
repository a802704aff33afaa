package unnamed;

import android.app.Activity;
import android.app.Application;

public final class ActivityCallbacksRegistrar {
    /**
     * API 29 and above: callbacks on the activity itself, which include the post callbacks.
     */
    public static void register(Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
        activity.registerActivityLifecycleCallbacks(callbacks);
    }
}
