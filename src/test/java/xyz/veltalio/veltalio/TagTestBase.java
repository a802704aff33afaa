/*
 * Sets up each Robolectric test with Bluetooth enabled and a TagStandIn answering at a fixed
 * address, then starts ProtectionService through a controller and runs the main looper. Subclasses
 * call start before driving the tag. Callback results gather in answers, read back with last.
 */
package xyz.veltalio.veltalio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.CommandCallback;
import unnamed.ResultCallback;
import unnamed.ServiceHolder;

/** A phone with Bluetooth on, the tag's stand-in in range, and the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TagTestBase {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    TagStandIn tag;
    ServiceController<ProtectionService> controller;
    ProtectionService service;
    /** Every answer of a reply or command callback, in order. */
    final List<Object> answers = new ArrayList<>();

    @Before
    public final void phoneAndTag() {
        // The adapter must be on before TagStandIn is built, because its constructor adds a scan
        // result to the adapter's LE scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tag = new TagStandIn(ADDRESS);
    }

    @After
    public final void clearHolder() {
        // These static fields outlive the test instance, so clearing them stops one test's service
        // reaching the next.
        ServiceHolder.service = null;
        ServiceHolder.eventSink = null;
    }

    ProtectionService start(Intent intent) {
        controller = Robolectric.buildService(ProtectionService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Runs work the service posted within the first 1.5 seconds before the test goes on.
        idle(1500);
        return service;
    }

    ProtectionService start() {
        return start(new Intent().putExtra("address", ADDRESS));
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    CommandCallback recorder() {
        // For example, ok true with message "armed" records "true armed".
        return (ok, message) -> answers.add(ok + " " + message);
    }

    ResultCallback reply() {
        return new ResultCallback() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                // Only the code is recorded; message and details are dropped.
                answers.add("error " + code);
            }
        };
    }

    Object last() {
        // Throws IndexOutOfBoundsException when no answer has arrived yet.
        return answers.get(answers.size() - 1);
    }
}
