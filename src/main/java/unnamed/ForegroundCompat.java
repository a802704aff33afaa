package unnamed;

import android.app.Notification;
import android.app.Service;

public final class ForegroundCompat {
    /**
     * API 29 and above: the type tells the system why the service stays in the foreground.
     */
    public static void start(Service service, Notification notification, int type) {
        service.startForeground(1, notification, type);
    }
}
