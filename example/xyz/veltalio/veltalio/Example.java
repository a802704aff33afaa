/*
 * Drives MainActivity end to end the way the UI layer would: Bluetooth is switched on, each call
 * goes through onMethodCall with a printing reply, and pushed events reach the same printer
 * through the sink. The steps run in the order the app needs: permissions before scanning, connect
 * before the service starts, commands and settings while connected, then export and disconnect.
 */
package xyz.veltalio.veltalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ResultCallback;

/**
 * Plays the UI layer's part: attaches a sink that prints each event, makes every call and prints
 * each reply. The tag is the stand-in of stubs/; the system's part (permission dialog, document
 * picker, starting the service) is played through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    MainActivity activity;

    /**
     * One printer serves as both the reply of a single call and the event sink. It prints the
     * label, then the result, or the error code and message.
     */
    static ResultCallback printer(String label) {
        return new ResultCallback() {
            @Override
            public void success(Object result) {
                System.out.println(label + " -> " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println(label + " -> error " + code + ": " + message);
            }
        };
    }

    /**
     * Pairs the varargs as key, value: call("connect", "address", a) builds {address=a} and labels
     * the reply "connect{address=a}". An odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    void call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        activity.onMethodCall(method, arguments, printer(method + arguments));
        // Replies and events posted to the main looper only print once it is idled, so each call's
        // output appears before the next call.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void run() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TagStandIn tag = new TagStandIn("C0:FF:EE:00:00:01");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sink is attached before the first call, so every pushed event prints as "event ->
        // ...".
        activity.setEventSink(printer("event"));

        call("getStatus");
        call("requestPermissions");
        // The shadow application holds the permissions before the activity hears the result. Each
        // result entry is 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.getRequiredPermissions());
        activity.onRequestPermissionsResult(42, MainActivity.getRequiredPermissions(), new int[]{0, 0, 0});

        call("startScan");
        call("stopScan");

        call("connect", "address", tag.address);
        // Robolectric records the service intent that connect sent instead of running it, so the
        // test builds the service from that intent and delivers the start command itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ProtectionService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        call("command", "text", "stream 5", "save", false);
        call("command", "text", "stream 9", "save", false);
        call("setStream", "enabled", true);
        tag.reading(512, 4875, 1);
        ShadowLooper.idleMainLooper();
        call("saveSettings", "phoneSound", true, "phoneVibration", false, "voiceAlarm", false, "language", "en");

        Uri file = Uri.parse("content://example/export.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this Uri land in the byte stream. Handing the picker's result back with the
        // Uri lets the export write there, and the printed size shows how much was written.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(file, written);
        call("export", "content", "time,rssi\n", "fileName", "export.txt");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        System.out.println("exported bytes: " + written.size());

        call("disconnect");
        System.out.println("tag received: " + tag.received);
    }
}
