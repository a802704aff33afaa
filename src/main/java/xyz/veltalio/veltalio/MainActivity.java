package xyz.veltalio.veltalio;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.StatusEntry;
import unnamed.StringUtils;
import unnamed.BleScanCallback;
import unnamed.Throwables;
import unnamed.Charsets;
import unnamed.MapUtils;
import unnamed.ResultCallback;
import unnamed.ServiceHolder;
import unnamed.ListBuilder;
import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int NONE = 0;
    public BluetoothLeScanner scanner;
    public boolean scanning;
    public ResultCallback permissionCallback;
    public ResultCallback exportCallback;
    public String exportContent;
    public final Handler handler;
    public final BleScanCallback scanCallback;

    public MainActivity() {
        this.exportContent = "";
        this.handler = new Handler(Looper.getMainLooper());
        this.scanCallback = new BleScanCallback(this);
    }

    /**
     * On SDK 31 and above, Bluetooth scan and connect replace fine location; on SDK 33 and above,
     * the notification permission is added.
     */
    public static String[] getRequiredPermissions() {
        ListBuilder builder = new ListBuilder(10);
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
        // Seal the builder; an empty result uses the shared empty list
        builder.checkIsMutable();
        builder.isReadOnly = true;
        return (String[])(builder.length <= 0 ? ListBuilder.EMPTY : builder).toArray(new String[0]);
    }

    /**
     * "granted" needs every required permission, notifications included, while "nearby" ignores
     * the notification permission.
     */
    public final Map getStatus() {
        String[] permissions = MainActivity.getRequiredPermissions();
        List<String> nearbyPermissions = new ArrayList<>();
        for(int index = 0; index < permissions.length; ++index) {
            String permission = permissions[index];
            if(!StringUtils.areEqual(permission, "android.permission.POST_NOTIFICATIONS")) {
                nearbyPermissions.add(permission);
            }
        }
        boolean nearbyGranted = true;
        if(!nearbyPermissions.isEmpty()) {
            for(String permission: nearbyPermissions) {
                // Any result other than 0 (PERMISSION_GRANTED) counts as missing.
                if(this.checkSelfPermission(permission) != 0) {
                    nearbyGranted = false;
                    break;
                }
            }
        }
        // Below SDK 33 there is no runtime notification permission, so only the system
        // notification switch decides.
        boolean notificationsEnabled = (Build.VERSION.SDK_INT < 33 || this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) && this.getSystemService(NotificationManager.class).areNotificationsEnabled();
        boolean granted = this.hasAllPermissions();
        // A device without Bluetooth has a null adapter, which is reported as false.
        BluetoothAdapter bluetoothAdapter = this.getSystemService(BluetoothManager.class).getAdapter();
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

    public final boolean hasAllPermissions() {
        String[] permissions = MainActivity.getRequiredPermissions();
        for(int index = 0; index < permissions.length; ++index) {
            if(this.checkSelfPermission(permissions[index]) != 0) {
                return false;
            }
        }
        return true;
    }

    public final SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("veltalio", 0);
    }

    @Override  // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 43) {
            try {
                // Any result other than -1 (RESULT_OK), or a missing URI, reports false rather
                // than an error.
                if(resultCode != -1 || (intent == null ? null : intent.getData()) == null) {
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
                            // A UTF-8 byte order mark (EF BB BF) is written ahead of the content.
                            byte[] bytes = ("\uFEFF" + this.exportContent).getBytes(Charsets.UTF_8);
                            outputStream.write(bytes);
                        }
                        catch(Throwable writeError) {
                            try {
                                outputStream.close();
                            }
                            catch(Throwable closeError) {
                                Throwables.addSuppressed(writeError, closeError);
                            }
                            throw writeError;
                        }
                        // A failure while closing on the success path goes to the EXPORT error
                        // below.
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
            // Callback and content are cleared after every handled outcome, so a later result
            // cannot reuse them.
            this.exportCallback = null;
            this.exportContent = "";
        }
    }

    @Override
    public final void onDestroy() {
        ServiceHolder.eventSink = null;
        super.onDestroy();
    }

    @Override  // unnamed.BaseActivity
    public final void onPause() {
        // Scanning stops whenever the activity pauses, and the service is told the app is no
        // longer in the foreground.
        this.stopScanning();
        ProtectionService protectionService = ServiceHolder.service;
        if(protectionService != null) {
            protectionService.setAppInForeground(false);
        }
        super.onPause();
    }

    @Override  // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 42) {
            ResultCallback callback = this.permissionCallback;
            if(callback != null) {
                // Reports whether every required permission is held now, not what grantResults
                // holds, so a partial grant reports false.
                callback.success(Boolean.valueOf(this.hasAllPermissions()));
            }
            this.permissionCallback = null;
        }
    }

    /**
     * A "scanEnd" event is sent even when no scan was running.
     */
    public final void stopScanning() {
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
        this.scanning = false;
        Map map = Collections.singletonMap("type", "scanEnd");
        ServiceHolder.send(map);
    }
}
