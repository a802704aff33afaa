package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Links the running service and the UI layer's event sink, which live and die independently.
 */
public final class ServiceHolder {
    public static ProtectionService service;
    public static ResultCallback eventSink;

    /**
     * The sink belongs to the UI layer and is only called on the main thread; without a sink the
     * event is dropped.
     */
    public static void send(Map event) {
        ResultCallback sink = eventSink;
        if (sink == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sink.success(event);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> sink.success(event));
        }
    }
}
