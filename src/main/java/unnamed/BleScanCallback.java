package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import xyz.veltalio.veltalio.MainActivity;

/**
 * Hands every scan result to the UI layer as a "scan" event.
 */
public final class BleScanCallback extends ScanCallback {
    public final MainActivity activity;

    public BleScanCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ServiceHolder.send(MapUtils.mapOf(
                new StatusEntry("type", "scan"),
                new StatusEntry("address", result.getDevice().getAddress()),
                new StatusEntry("name", result.getDevice().getName()),
                new StatusEntry("rssi", result.getRssi())));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // The scan is over, so a later stopScanning need not stop it; a second start fails as
        // already started while the first scan still runs and must still be stopped.
        if (errorCode != SCAN_FAILED_ALREADY_STARTED) activity.scanning = false;
        ServiceHolder.send(MapUtils.mapOf(new StatusEntry("type", "scanFailed"), new StatusEntry("code", errorCode)));
    }
}
