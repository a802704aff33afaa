/*
 * Reacts to Bluetooth broadcasts for the service. A bond-state change is only logged, the adapter
 * turning on starts a fresh connect when no GATT is open, and turning off ends the connection.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import xyz.veltalio.veltalio.ProtectionService;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final ProtectionService service;

    public BluetoothStateReceiver(ProtectionService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            service.addLog("配对状态 " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            return;
        }
        // An intent without the state extra reads as ERROR and matches neither branch.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // The null check keeps an open GATT from getting a second connect.
        if (state == BluetoothAdapter.STATE_ON && service.gatt == null) {
            // A new epoch leaves the back-off's pending attempt stale, so only this one connects.
            service.connectEpoch++;
            service.connect();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            service.onConnectionLost("蓝牙已关闭");
        }
    }
}
