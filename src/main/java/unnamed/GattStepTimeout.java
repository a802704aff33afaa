package unnamed;

import android.bluetooth.BluetoothGatt;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Step 0 ends a connect that never completed; step 1 starts discovery when no MTU answer came.
 * Both do nothing once the GATT is no longer the service's.
 */
public final class GattStepTimeout implements Runnable {
    public final ProtectionService service;
    public final BluetoothGatt gatt;
    public final int step;

    public GattStepTimeout(ProtectionService service, BluetoothGatt gatt, int step) {
        this.service = service;
        this.gatt = gatt;
        this.step = step;
    }

    @Override
    public final void run() {
        if (service.gatt != gatt || service.connected) return;
        if (step == 0) {
            service.onConnectionLost("连接超时");
        } else {
            // discoverServices itself ignores a discovery that already started.
            service.discoverServices(gatt);
        }
    }
}
