// Stand-in for the Bluetooth tag, a device that cannot be had here: it plays the tag over
// Robolectric's Bluetooth shadows for the tests and the example. It keeps its own state, serves
// it as status JSON on fff1, acknowledges each framed command written to fff3 on fff2 and sends
// E, R and T lines when told to.
package xyz.veltalio.veltalio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class TagStandIn {
    static final String[] STATES = {"WAITING", "CONNECTED", "WEAK SIGNAL", "TOO FAR", "LINK LOST",
            "RECOVERING", "NO DATA", "DISARMED", "READING"};
    static final Pattern FRAME = Pattern.compile("@([0-9A-F]{4}) (.*)");

    public final String address;
    public final BluetoothDevice device;
    final Handler handler = new Handler(Looper.getMainLooper());
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic status, notify;
    /** Out of range, the tag lets a connect hang; answers false leaves writes unacknowledged. */
    public boolean inRange = true, answers = true, answersMtu = true, storageFails;
    public int protocol = 1, armed = 1, alarm, suppressed, state = 1, episode, stream = 1;
    public final List<String> received = new ArrayList<>();

    public TagStandIn(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("VeltaLio Tag");
        shadow.setGattConnectionInterceptor(this::accept);
        // The tag advertises all the time, so every scan that starts finds it. The adapter must be on.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).addScanResult(new ScanResult(device, null, -58, 0L));
    }

    void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(ProtectionService.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = new BluetoothGattCharacteristic(ProtectionService.readCharUuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        notify = new BluetoothGattCharacteristic(ProtectionService.notifyCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(ProtectionService.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The tag reads a command when it is written; it answers once the write is through.
        BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(ProtectionService.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                String line = new String(value, StandardCharsets.UTF_8);
                handler.post(() -> receive(line));
                return super.setValue(value);
            }
        };
        service.addCharacteristic(status);
        service.addCharacteristic(notify);
        service.addCharacteristic(commands);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        refresh();
        if (!answersMtu) ignoreMtuRequests(shadow);
        if (inRange) shadow.notifyConnection(address);
    }

    /** Some tags never answer an MTU request; every other answer still reaches the app. */
    static void ignoreMtuRequests(ShadowBluetoothGatt shadow) {
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicWrite(g, c, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        });
    }

    /** Keeps fff1 holding the tag's current status. */
    void refresh() {
        try {
            JSONObject json = new JSONObject().put("pv", protocol).put("initialized", 1).put("armed", armed)
                    .put("alarm", alarm).put("suppressed", suppressed).put("state", STATES[state])
                    .put("episode", episode).put("stream", stream);
            status.setValue(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    void receive(String line) {
        received.add(line);
        Matcher frame = FRAME.matcher(line);
        if (!answers || !frame.matches()) return;
        String[] words = frame.group(2).split(" ");
        String error = execute(words[0], words.length > 1 ? words[1] : null);
        refresh();
        send("@" + frame.group(1) + (error == null ? " OK" : " ERR" + (error.isEmpty() ? "" : " " + error)));
    }

    /** Carries out one command: null when done, else the error code ("" for an unknown command). */
    String execute(String command, String argument) {
        switch (command) {
            case "arm":
                if (!"0".equals(argument) && !"1".equals(argument)) return "RANGE";
                armed = Integer.parseInt(argument);
                alarm = 0;
                suppressed = 0;
                state = armed == 1 ? 1 : 7;
                return null;
            case "stream":
                int rate = argument == null ? 0 : Integer.parseInt(argument);
                if (rate < 1 || rate > 5) return "RANGE";
                stream = rate;
                return null;
            case "alarm_stop":
                if (alarm == 1) suppressed = 1;
                return null;
            case "save":
                return storageFails ? "STORAGE" : null;
            default:
                return "";
        }
    }

    /** An E line: the tag's state changed; TOO FAR (3) or LINK LOST (4) while armed alarms. */
    public void changeState(int newState) {
        state = newState;
        episode++;
        alarm = armed == 1 && (newState == 3 || newState == 4) ? 1 : 0;
        if (alarm == 0) suppressed = 0;
        refresh();
        send("E," + episode + "," + state + "," + alarm);
    }

    public void reading(int raw, int emaTenths, int fresh) {
        send("R," + raw + "," + emaTenths + "," + fresh);
    }

    public void timer(int lowMs, int remainingMs) {
        send("T," + lowMs + "," + remainingMs);
    }

    /** Sends one notification line on fff2. */
    public void send(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        notify.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
    }

    /** The link drops, as when the tag leaves range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
