package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Starts one GATT operation and tells whether the stack accepted it. Kind 1 turns notifications
 * on (the local switch, then the client configuration descriptor); kind 2 reads.
 */
public class GattOperation {
    public final int kind;
    public final BluetoothGattCharacteristic characteristic;

    public GattOperation(int kind, BluetoothGattCharacteristic characteristic) {
        this.kind = kind;
        this.characteristic = characteristic;
    }

    public Object execute(BluetoothGatt gatt) {
        if (kind == 2) return gatt.readCharacteristic(characteristic);
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ProtectionService.clientConfigUuid);
        if (descriptor == null) return false;
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // API 33 takes the value with the call; older stacks read it from the descriptor.
        if (Build.VERSION.SDK_INT >= 33) return gatt.writeDescriptor(descriptor, enable) == BluetoothStatusCodes.SUCCESS;
        descriptor.setValue(enable);
        return gatt.writeDescriptor(descriptor);
    }
}
