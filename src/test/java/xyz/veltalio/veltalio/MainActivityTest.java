/*
 * Exercises MainActivity's method-call dispatcher the way the UI layer calls it, with answers
 * collected by the reply collector. Each test starts from a freshly set-up activity. call packs
 * alternating keys and values into an argument map, dispatches it, then idles for 500 ms. connect
 * follows the dispatcher's service start by running the service the app queued. The tests cover
 * the status map, permission requests, export through the document picker, scanning, and commands,
 * streaming, settings and disconnect against the running service.
 */
package xyz.veltalio.veltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ServiceHolder;

/** Each call of the dispatcher, as the UI layer makes it. */
public class MainActivityTest extends TagTestBase {
    /**
     * Replaced before each test, and again mid-test where a fresh permission request is needed.
     */
    MainActivity activity;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> events = new java.util.ArrayList<>();

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key, value order. An odd count makes keysAndValues[i + 1] throw, and a
        // non-string key fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        activity.onMethodCall(method, arguments, reply());
        idle(500);
    }

    /** Connects as the app does: the dispatcher starts the service, the system runs it. */
    void connect() {
        call("connect", "address", ADDRESS);
        // The start the dispatcher asked for is taken from the application's queue of started
        // services and handed to start.
        start(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startsAndAnswersItsStatus() {
        // Keys must come in exactly this order. granted is false because no permission has been
        // given yet.
        call("getStatus");
        Map status = (Map) last();
        assertEquals(Arrays.asList("granted", "nearby", "notifications", "bluetooth", "android", "sdk",
                "brand", "model", "batteryExempt"), Arrays.asList(status.keySet().toArray()));
        assertEquals(35, status.get("sdk"));
        assertEquals(true, status.get("bluetooth"));
        assertEquals(false, status.get("granted"));
    }

    @Test
    public void permissionRequestAnswersWhetherAllAreHeld() {
        // The activity requests under code 42; the test then grants permissions on the shadow and
        // feeds the matching results.
        call("requestPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        // Only the nearby permissions granted: the notification permission is still missing.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // A denied third result makes the answer false, yet the status already shows the two
        // nearby permissions as held.
        activity.onRequestPermissionsResult(42, request.requestedPermissions, new int[]{0, 0, -1});
        assertEquals(false, last());
        call("getStatus");
        assertEquals(true, ((Map) last()).get("nearby"));
        // A fresh activity and request, with every required permission granted and all results 0,
        // answers true.
        startActivity();
        call("requestPermissions");
        shadowOf(app).grantPermissions(MainActivity.getRequiredPermissions());
        activity.onRequestPermissionsResult(42, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(true, last());
    }

    @Test
    public void exportWritesTheContentBehindAByteOrderMark() throws Exception {
        // The content resolver's stream for this document is a byte buffer, so the written bytes
        // can be compared.
        Uri file = Uri.parse("content://documents/log.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        call("export", "content", "时间,rssi", "fileName", "log.txt");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("log.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Returning the picked document to the activity writes the content with U+FEFF first, all
        // as UTF-8, and answers true.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(true, last());
        assertEquals("\uFEFF时间,rssi", written.toString("UTF-8"));
        // A cancelled picker answers false, and the content is not kept for a later result.
        call("export", "content", "x", "fileName", "x.txt");
        // The cancel comes back with no data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(false, last());
        assertEquals("", activity.exportContent);
    }

    @Test
    public void scanReportsTheTagUntilStopped() {
        // Scan results go to the event sink, which is the same reply collector, so the first
        // answer is the tag's map with its address and name.
        activity.setEventSink(reply());
        call("startScan");
        assertTrue(activity.scanning);
        assertEquals(ADDRESS, ((Map) answers.get(0)).get("address"));
        assertEquals("VeltaLio Tag", ((Map) answers.get(0)).get("name"));
        // A second start fails as already started; the first scan runs on and stopScan ends it.
        activity.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        // stopScan should leave no active scan on the scanner and send a scanEnd event as the
        // fourth answer.
        call("stopScan");
        assertFalse(activity.scanning);
        assertEquals(0, ((ShadowBluetoothLeScanner) Shadow.extract(activity.scanner)).getActiveScans().size());
        assertEquals("scanEnd", ((Map) answers.get(3)).get("type"));
    }

    @Test
    public void connectStartsTheServiceOnTheTag() {
        // Connecting stores the address in preferences and makes the status report ready.
        connect();
        assertTrue(service.connected);
        assertEquals(ADDRESS, service.getPrefs().getString("address", ""));
        assertEquals(true, service.buildStatus().get("ready"));
    }

    @Test
    public void commandAnswersWhatTheTagDid() {
        // Without a running service the command fails with error SERVICE. Once connected, the tag
        // accepts stream 5 and refuses stream 9 as out of range.
        call("command", "text", "stream 5", "save", false);
        assertEquals("error SERVICE", last());
        connect();
        call("command", "text", "stream 5", "save", false);
        assertEquals("{ok=true, message=已生效}", last().toString());
        call("command", "text", "stream 9", "save", false);
        assertEquals("{ok=false, message=参数超出允许范围}", last().toString());
        // Leaving out save is an argument error, and an unknown method name answers error
        // UNKNOWN_METHOD.
        call("command", "text", "stream 5");
        assertEquals("error ARGUMENT", last());
        call("reboot");
        assertEquals("error UNKNOWN_METHOD", last());
    }

    @Test
    public void streamSetsTheTagsRate() {
        connect();
        call("setStream", "enabled", true);
        assertEquals(5, tag.stream);
        // Leaving the screen slows the stream again.
        activity.onPause();
        idle(500);
        assertEquals(1, tag.stream);
    }

    @Test
    public void savedSettingsReachTheRunningService() {
        // Each saved setting reaches the running service at once, and turning voice on creates its
        // announcer.
        connect();
        call("saveSettings", "phoneSound", false, "phoneVibration", false, "voiceAlarm", true, "language", "zh");
        assertFalse(service.phoneSound);
        assertFalse(service.phoneVibration);
        assertTrue(service.voiceAlarm != null);
        assertEquals("zh", service.getPrefs().getString("language", ""));
    }

    @Test
    public void disconnectDisarmsTheTagAndStopsTheService() {
        connect();
        // Disconnect answers success, disarms the tag, stops the service and takes it out of the
        // foreground.
        call("disconnect");
        assertEquals("{ok=true, message=已断开}", last().toString());
        assertEquals(0, tag.armed);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // No reconnect follows a user's disconnect.
        int gatts = shadowOf(tag.device).getBluetoothGatts().size();
        idle(60_000);
        assertEquals(gatts, shadowOf(tag.device).getBluetoothGatts().size());
        // Without a link the service is left at once.
        ServiceHolder.service = start();
        tag.dropLink();
        idle(100);
        call("disconnect");
        assertEquals("{ok=true, message=已断开}", last().toString());
    }
}
