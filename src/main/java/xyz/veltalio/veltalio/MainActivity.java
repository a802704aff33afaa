/*
 * Bridges a UI layer's method calls to Android Bluetooth, permission, file-export and settings
 * APIs. onMethodCall dispatches on the method name and answers each call through its
 * ResultCallback, either at once or later: permission requests are answered from
 * onRequestPermissionsResult and exports from onActivityResult, using the callback stored in a
 * field. Connecting, settings reloads and service commands go through the static
 * ServiceHolder.service and ServiceHolder.eventSink, which this activity shares with
 * ProtectionService. Pausing stops any BLE scan and turns the service's stream off, and destroying
 * the activity detaches the event sink.
 */
package xyz.veltalio.veltalio;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import unnamed.StatusEntry;
import unnamed.BleScanCallback;
import unnamed.MapUtils;
import unnamed.ResultCallback;
import unnamed.ServiceHolder;
import unnamed.BaseActivity;
import unnamed.CommandCallback;
import unnamed.ProtectionCallback;
import unnamed.Unit;

public final class MainActivity extends BaseActivity {
    public static final int NONE = 0;
    /**
     * Set by startScan and read by stopScanning to stop the same scanner.
     */
    public BluetoothLeScanner scanner;
    /**
     * True only after startScan returned without throwing; stopScanning checks it before calling
     * the scanner.
     */
    public boolean scanning;
    /**
     * Holds the reply for requestPermissions until the result for request code 42 arrives.
     */
    public ResultCallback permissionCallback;
    /**
     * Holds the export reply and the text to write until the document picker returns with request
     * code 43.
     */
    public ResultCallback exportCallback;
    public String exportContent;
    public final Handler handler;
    /**
     * The same callback instance goes to startScan and stopScan, because the scanner matches the
     * scan to stop by its callback.
     */
    public final BleScanCallback scanCallback;

    public MainActivity() {
        this.exportContent = "";
        this.handler = new Handler(Looper.getMainLooper());
        this.scanCallback = new BleScanCallback(this);
    }

    /**
     * The list depends on the API level: SDK 30 gives ACCESS_FINE_LOCATION only, SDK 31 or 32
     * gives BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and SDK 33 adds POST_NOTIFICATIONS.
     * requestPermissions, getStatus and hasAllPermissions all use this one list.
     */
    public static String[] getRequiredPermissions() {
        List<String> builder = new ArrayList<>(10);
        int sdk = Build.VERSION.SDK_INT;
        if(sdk >= 31) {
            builder.add("android.permission.BLUETOOTH_SCAN");
            builder.add("android.permission.BLUETOOTH_CONNECT");
        }
        else {
            builder.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if(sdk >= 33) {
            builder.add("android.permission.POST_NOTIFICATIONS");
        }
        return builder.toArray(new String[0]);
    }

    /**
     * Builds the status map for the UI from the permission state, the notification and Bluetooth
     * state, device facts and the battery-optimization exemption.
     */
    public final Map getStatus() {
        String[] permissions = MainActivity.getRequiredPermissions();
        // "nearby" covers the required permissions other than POST_NOTIFICATIONS, so a denied
        // notification permission does not make it false.
        List<String> nearbyPermissions = new ArrayList<>();
        for(int index = 0; index < permissions.length; ++index) {
            String permission = permissions[index];
            if(!Objects.equals(permission, "android.permission.POST_NOTIFICATIONS")) {
                nearbyPermissions.add(permission);
            }
        }
        boolean nearbyGranted = true;
        if(!nearbyPermissions.isEmpty()) {
            for(String permission: nearbyPermissions) {
                if(this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    nearbyGranted = false;
                    break;
                }
            }
        }
        // Below SDK 33 there is no runtime notification permission, so only the system's
        // notification setting decides; from 33 on, both must hold.
        boolean notificationsEnabled = (Build.VERSION.SDK_INT < 33 || this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && this.getSystemService(NotificationManager.class).areNotificationsEnabled();
        boolean granted = this.hasAllPermissions();
        BluetoothAdapter bluetoothAdapter = this.getSystemService(BluetoothManager.class).getAdapter();
        // A missing adapter reports bluetooth as false; "model" joins manufacturer and model with
        // a space, for example "Acme X1".
        StatusEntry[] entries = {
            new StatusEntry("granted", granted),
            new StatusEntry("nearby", nearbyGranted),
            new StatusEntry("notifications", notificationsEnabled),
            new StatusEntry("bluetooth", (bluetoothAdapter != null && bluetoothAdapter.isEnabled())),
            new StatusEntry("android", Build.VERSION.RELEASE),
            new StatusEntry("sdk", Build.VERSION.SDK_INT),
            new StatusEntry("brand", Build.MANUFACTURER),
            new StatusEntry("model", Build.MANUFACTURER + " " + Build.MODEL),
            new StatusEntry("batteryExempt", this.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(this.getPackageName()))
        };
        return MapUtils.mapOf(entries);
    }

    /**
     * The UI layer's entry: one call per capability, answered once through reply. A missing
     * argument is answered as an error.
     */
    public final void onMethodCall(String method, Map arguments, ResultCallback reply) {
        // Read once per call; it is null when no service instance is registered, which the
        // service-bound methods below report as an error.
        ProtectionService service = ServiceHolder.service;
        // Commands and the disconnect answer {ok, message} whenever the service finishes them.
        CommandCallback answer = (ok, message) -> {
            reply.success(MapUtils.mapOf(new StatusEntry("ok", ok), new StatusEntry("message", message)));
            return Unit.INSTANCE;
        };
        try {
            switch(method) {
                case "getStatus":
                    reply.success(this.getStatus());
                    return;
                case "requestPermissions":
                    // No reply is sent here; onRequestPermissionsResult answers it once the system
                    // dialog closes.
                    this.permissionCallback = reply;
                    this.requestPermissions(MainActivity.getRequiredPermissions(), 42);
                    return;
                case "export": {
                    // Both arguments are read before any state changes, so a missing one fails
                    // with an ARGUMENT error and leaves the previous export untouched.
                    String content = (String) MainActivity.argument(arguments, "content");
                    String fileName = (String) MainActivity.argument(arguments, "fileName");
                    this.exportContent = content;
                    this.exportCallback = reply;
                    // The system document picker lets the user choose where to save; EXTRA_TITLE
                    // only proposes the file name.
                    this.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                            .putExtra(Intent.EXTRA_TITLE, fileName), 43);
                    return;
                }
                case "startScan": {
                    BluetoothAdapter adapter = this.getSystemService(BluetoothManager.class).getAdapter();
                    // No adapter, or no LE scanner (as happens when Bluetooth is off), gives an
                    // error without starting a scan or setting scanning.
                    this.scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
                    if(this.scanner == null) {
                        reply.error("BLUETOOTH", "蓝牙不可用", null);
                        return;
                    }
                    // A SecurityException thrown here skips the flag and the reply and reaches the
                    // PERMISSION catch below.
                    this.scanner.startScan(this.scanCallback);
                    this.scanning = true;
                    reply.success(Boolean.TRUE);
                    return;
                }
                case "stopScan":
                    // stopScanning also posts a scanEnd event, so the UI gets that event as well
                    // as this reply.
                    this.stopScanning();
                    reply.success(Boolean.TRUE);
                    return;
                case "connect":
                    // The address is read before the service is started, so a missing address
                    // starts nothing; success means only that the start was requested.
                    this.startForegroundService(new Intent(this, ProtectionService.class)
                            .putExtra("address", (String) MainActivity.argument(arguments, "address")));
                    reply.success(Boolean.TRUE);
                    return;
                case "saveSettings":
                    // All four values are read while the editor is being built, so one missing
                    // argument throws before apply and none are saved.
                    this.getAppPreferences().edit()
                            .putBoolean("phoneSound", (Boolean) MainActivity.argument(arguments, "phoneSound"))
                            .putBoolean("phoneVibration", (Boolean) MainActivity.argument(arguments, "phoneVibration"))
                            .putBoolean("voiceAlarm", (Boolean) MainActivity.argument(arguments, "voiceAlarm"))
                            .putString("language", (String) MainActivity.argument(arguments, "language"))
                            .apply();
                    // A running service rereads the saved values; without one, they take effect
                    // when a service next reads them.
                    if(service != null) service.reloadSettings();
                    reply.success(Boolean.TRUE);
                    return;
                case "disconnect":
                case "command":
                case "setStream":
                    break;
                default:
                    // The unknown name is sent back as the error message.
                    reply.error("UNKNOWN_METHOD", method, null);
                    return;
            }
            // The rest act on the running service.
            if(service == null) {
                reply.error("SERVICE", "保护服务未运行", null);
            }
            else if(method.equals("setStream")) {
                service.setStreamEnabled((Boolean) MainActivity.argument(arguments, "enabled"));
                reply.success(Boolean.TRUE);
            }
            else if(method.equals("command")) {
                // The service answers through answer with {ok, message} once the command finishes.
                service.sendCommand((String) MainActivity.argument(arguments, "text"),
                        (Boolean) MainActivity.argument(arguments, "save"), answer);
            }
            else if(service.connected) {
                // The tag is disarmed first, so the deliberate disconnect does not set it alarming.
                service.sendCommand("arm 0", false, new ProtectionCallback(answer, service));
            }
            else {
                ProtectionService.disconnectByUser(answer, service);
            }
        }
        catch(IllegalArgumentException exception) {
            // Messages from argument read like "missing argument: text".
            reply.error("ARGUMENT", exception.getMessage(), null);
        }
        catch(SecurityException exception) {
            // A scan without the nearby-devices permission throws, as stopScanning expects too.
            reply.error("PERMISSION", exception.getMessage(), null);
        }
    }

    public static Object argument(Map arguments, String key) {
        // A null map and a missing or null value are treated alike; the value's type is not
        // checked here, only by the caller's cast.
        Object value = arguments == null ? null : arguments.get(key);
        if(value == null) {
            throw new IllegalArgumentException("missing argument: " + key);
        }
        return value;
    }

    /**
     * Attaches the UI layer's event sink; a running service republishes its state to it at once.
     */
    public final void setEventSink(ResultCallback sink) {
        // Passing null detaches the sink and publishes nothing.
        ServiceHolder.eventSink = sink;
        ProtectionService protectionService = ServiceHolder.service;
        if(sink != null && protectionService != null) {
            protectionService.publishStatus();
        }
    }

    /**
     * Stops at the first permission that is not granted; with the list above this means all two,
     * three or one must be granted.
     */
    public final boolean hasAllPermissions() {
        String[] permissions = MainActivity.getRequiredPermissions();
        for(int index = 0; index < permissions.length; ++index) {
            if(this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final SharedPreferences getAppPreferences() {
        // The private preferences file whose keys saveSettings writes.
        return this.getSharedPreferences("veltalio", MODE_PRIVATE);
    }

    @Override  // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the export request is handled; other request codes fall through to the superclass
        // only.
        if(requestCode == 43) {
            try {
                // A cancelled picker, or a result without a URI, answers false rather than an
                // error.
                if(resultCode != RESULT_OK || (intent == null ? null : intent.getData()) == null) {
                    ResultCallback callback = this.exportCallback;
                    if(callback != null) {
                        callback.success(Boolean.valueOf(false));
                    }
                }
                else {
                    ContentResolver contentResolver = this.getContentResolver();
                    Uri uri = intent.getData();
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    if(outputStream != null) {
                        try {
                            // A byte-order mark goes first, so empty content still writes the
                            // three bytes EF BB BF.
                            byte[] bytes = ("\uFEFF" + this.exportContent).getBytes(StandardCharsets.UTF_8);
                            outputStream.write(bytes);
                        }
                        catch(Throwable writeError) {
                            // On a write failure the stream is closed anyway, and any close error
                            // is attached as suppressed; the rethrown error is reported below as
                            // EXPORT.
                            try {
                                outputStream.close();
                            }
                            catch(Throwable closeError) {
                                writeError.addSuppressed(closeError);
                            }
                            throw writeError;
                        }
                        outputStream.close();
                    }
                    ResultCallback callback = this.exportCallback;
                    if(callback != null) {
                        callback.success(Boolean.valueOf(true));
                    }
                }
            }
            catch(Exception exception) {
                ResultCallback callback = this.exportCallback;
                if(callback != null) {
                    callback.error("EXPORT", exception.getMessage(), null);
                }
            }
            // Cleared after every outcome, so a later export never writes stale text or answers an
            // old reply.
            this.exportCallback = null;
            this.exportContent = "";
        }
    }

    @Override
    public final void onDestroy() {
        // Once cleared, setEventSink is needed again before the service's events have anywhere to
        // go.
        ServiceHolder.eventSink = null;
        super.onDestroy();
    }

    @Override  // unnamed.BaseActivity
    public final void onPause() {
        // A scan or stream running in the background would keep delivering results while the UI is
        // hidden.
        this.stopScanning();
        ProtectionService protectionService = ServiceHolder.service;
        if(protectionService != null) {
            protectionService.setStreamEnabled(false);
        }
        super.onPause();
    }

    @Override  // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 42) {
            ResultCallback callback = this.permissionCallback;
            if(callback != null) {
                // Re-checks the whole list instead of reading grantResults, so a partial grant
                // answers false.
                callback.success(Boolean.valueOf(this.hasAllPermissions()));
            }
            this.permissionCallback = null;
        }
    }

    public final void stopScanning() {
        // stopScan is only called for a scan this activity started; a SecurityException from it is
        // ignored so the state below still resets.
        if(this.scanning) {
            try {
                BluetoothLeScanner bluetoothLeScanner = this.scanner;
                if(bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(this.scanCallback);
                }
            }
            catch(SecurityException ignored) {
            }
        }
        // The reset and the scanEnd event happen even when no scan was running, so the UI always
        // sees the scan end.
        this.scanning = false;
        ServiceHolder.send(Collections.singletonMap("type", "scanEnd"));
    }
}
