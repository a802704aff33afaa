package unnamed;

import android.app.Fragment;

/**
 * Invisible fragment that follows its activity and reports its start and resume below API 29,
 * where activities have no post callbacks.
 */
public final class ReportFragment extends Fragment {
    public final int kind;
    public Listener processListener;

    public ReportFragment(int kind) {
        this.kind = kind;
    }

    public interface Listener {
        void onStart();

        void onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (processListener != null) processListener.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (processListener != null) processListener.onResume();
    }

    /**
     * Registered per activity on API 29 and above, where the activity's own callbacks take over
     * from the fragment.
     */
    public static final class LifecycleCallbacks extends EmptyActivityLifecycleCallbacks {
    }
}
