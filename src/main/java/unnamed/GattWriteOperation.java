/*
 * Write variant of GattOperation. It passes kind 0 to the base and overrides execute to write its
 * data with its own write type, returning whether the stack accepted the write.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

public final class GattWriteOperation extends GattOperation {
    public final int writeType;
    public final byte[] data;

    public GattWriteOperation(int writeType, BluetoothGattCharacteristic characteristic, byte[] data) {
        super(0, characteristic);
        this.writeType = writeType;
        this.data = data;
    }

    @Override
    public final Object execute(BluetoothGatt gatt) {
        // API 33 takes the value with the call; older stacks read it from the characteristic.
        if (Build.VERSION.SDK_INT >= 33) return gatt.writeCharacteristic(characteristic, data, writeType) == BluetoothStatusCodes.SUCCESS;
        // Older stacks take both the write type and the data from the characteristic object, so
        // both are set on it before the write.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }
}
