/*
 * GATT operation that asks the stack for the remote signal strength; it needs no characteristic.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

public final class RssiRequest extends GattOperation {
    public RssiRequest() {
        // Kind and characteristic go unused because execute is overridden.
        super(0, null);
    }

    @Override
    public final Object execute(BluetoothGatt gatt) {
        return gatt.readRemoteRssi();
    }
}
