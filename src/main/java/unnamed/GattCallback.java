/*
 * Receives the stack's GATT events for the service and advances the connect sequence: connection,
 * MTU request, service discovery, enabling notifications, then connected. Read, write, descriptor
 * and RSSI answers complete the queued request whose kind string matches ("read", "write",
 * "descriptor", "rssi"). Notified lines go to BleGattResponseTask.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * The stack calls in on a binder thread, while the service's state belongs to the main thread,
 * so every answer is posted to the service's handler. Answers of a GATT that is no longer the
 * service's are dropped there.
 */
public final class GattCallback extends BluetoothGattCallback {
    public final ProtectionService service;

    public GattCallback(ProtectionService service) {
        this.service = service;
    }

    /**
     * The identity check runs when the posted step runs, not when the stack called. A GATT
     * replaced in between is therefore dropped as well.
     */
    public final void post(BluetoothGatt gatt, Runnable step) {
        service.handler.post(() -> {
            if (gatt == service.gatt) step.run();
        });
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        post(gatt, () -> {
            // Only a successful connect moves on to the MTU request. A success status with a
            // connecting or disconnecting state matches neither branch and is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                ProtectionService.requestMtu(service);
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                service.onConnectionLost("蓝牙连接已断开");
            }
        });
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A refused MTU keeps the default one, which the short command lines fit.
        post(gatt, () -> service.discoverServices(gatt));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        post(gatt, () -> {
            // A failed discovery, a missing service and a missing notify characteristic all end
            // the connection the same way. The read and write characteristics are not checked and
            // may be stored as null.
            BluetoothGattService gattService = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(ProtectionService.serviceUuid) : null;
            BluetoothGattCharacteristic notify = gattService == null ? null : gattService.getCharacteristic(ProtectionService.notifyCharUuid);
            if (gattService == null || notify == null) {
                service.onConnectionLost("未找到防丢服务");
                return;
            }
            service.readCharacteristic = gattService.getCharacteristic(ProtectionService.readCharUuid);
            service.writeCharacteristic = gattService.getCharacteristic(ProtectionService.writeCharUuid);
            // Status lines and acknowledgements arrive as notifications, so the link is only
            // usable once they are on.
            service.enqueueGattOp(new GattRequest("descriptor", new GattOperation(1, notify), (ok, value) -> {
                if (!Boolean.TRUE.equals(ok)) {
                    service.onConnectionLost("无法开启设备通知");
                    return Unit.INSTANCE;
                }
                // connected is set only after the descriptor write succeeds. GattStepTimeout stops
                // acting from this point.
                service.connected = true;
                service.stage = "connected";
                service.setConnectionStatus("已连接");
                return Unit.INSTANCE;
            }));
        });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // The value bytes are passed through even on failure; the flag tells the request whether
        // to trust them.
        post(gatt, () -> service.completeRequest("read", status == BluetoothGatt.GATT_SUCCESS, value));
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Below API 33 the value is only on the characteristic.
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        post(gatt, () -> service.completeRequest("write", status == BluetoothGatt.GATT_SUCCESS, null));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        post(gatt, () -> service.completeRequest("descriptor", status == BluetoothGatt.GATT_SUCCESS, null));
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        post(gatt, () -> {
            // The RSSI is stored only on success, but the "rssi" request is completed either way,
            // with false on failure.
            if (status == BluetoothGatt.GATT_SUCCESS) service.phoneRssi = rssi;
            service.completeRequest("rssi", status == BluetoothGatt.GATT_SUCCESS, null);
        });
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The task itself drops lines of an old GATT.
        service.handler.post(new BleGattResponseTask(gatt, service, value));
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The deprecated overload hands on the value held on the characteristic, so both paths
        // reach the same task.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
