/*
 * Checks the helper classes under Robolectric, with each test building its own objects. The tests
 * cover a process lifecycle owner fed by activity callbacks, a fragment installer, a parcel
 * reader's tag-ordered field seeking and a reflective version check. They also cover window
 * helpers for display features, trace names, system bar flags and insets, and a lock-free list
 * node that swaps itself out on completion. The only state the tests share is the application, on
 * which two of them register activity callbacks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.window.sidecar.SidecarDisplayFeature;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The helper code's public calls. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The owner follows activity callbacks, but it receives a stop only after a delayed pause.
     */
    @Test
    public void processLifecycleStopsOnlyAfterTheDelayedPause() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        app.registerActivityLifecycleCallbacks(new ActivityCallbacksAdapter(owner));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(LifecycleEvent.ON_RESUME.state, owner.registry.state);
        first.pause().stop();
        // Right after the only activity stops, the owner still reports resumed, because the pause
        // is held back.
        assertEquals(LifecycleEvent.ON_RESUME.state, owner.registry.state);
        // Advancing the main looper by 700 ms lets the held-back pause and stop reach the
        // registry.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(LifecycleEvent.ON_STOP.state, owner.registry.state);
        // A second activity that is only created and started lifts the owner to started. The
        // started count is one because the first activity had already stopped.
        Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(LifecycleEvent.ON_START.state, owner.registry.state);
        assertEquals(1, owner.startedCounter);
    }

    /**
     * Calling the installer by hand on an activity it already handled at creation must not add a
     * second report fragment.
     */
    @Test
    public void theReportFragmentIsAddedOncePerActivity() {
        LifecycleFragmentInstaller installer = new LifecycleFragmentInstaller();
        app.registerActivityLifecycleCallbacks(installer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        installer.onActivityCreated(activity, null);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(activity.getFragmentManager().findFragmentByTag(
                "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") instanceof ReportFragment);
    }

    @Test
    public void parcelFieldsAreFoundInTagOrder() {
        Parcel parcel = Parcel.obtain();
        // The same class writes the headers here, over the parcel that is later rewound and read.
        ParcelReader writer = new ParcelReader(parcel);
        // "1" < "10" < "2" as decimal strings; the last header back-fills the field before it.
        int[] tags = {1, 10, 2, 99};
        // Each field is a header followed by one int equal to the tag times 100, so field 10
        // carries 1000.
        for (int tag : tags) {
            writer.writeFieldHeader(tag);
            parcel.writeInt(tag * 100);
        }
        parcel.setDataPosition(0);
        ParcelReader reader = new ParcelReader(parcel);
        assertTrue(reader.seekToField(10));
        assertEquals(1000, parcel.readInt());
        // A reader nested at this point should end at the outer reader's read position and start
        // at the parcel's current position.
        ParcelReader nested = reader.createReader();
        assertEquals(reader.readPosition, nested.endPosition);
        assertEquals(parcel.dataPosition(), nested.startOffset);
        // Seeking moves only forward in tag order. Field 2 follows 10, so it is found; 10 is
        // behind the reader by then, and 3 was never written.
        assertTrue(reader.seekToField(2));
        assertEquals(200, parcel.readInt());
        assertFalse(reader.seekToField(10));
        assertFalse(reader.seekToField(3));
        parcel.recycle();
    }

    @Test
    public void reflectiveChecks() {
        // Kind 1 turns a version into one number: major shifted left 64 bits, plus minor shifted
        // left 32, plus patch. For example, 1.2.3 gives 2^64 + (2 << 32) + 3, so it sorts below
        // 1.10.0 because 2 is less than 10.
        BigInteger small = (BigInteger) new ReflectiveCheck(1, new Version(1, 2, 3)).get();
        BigInteger minor = (BigInteger) new ReflectiveCheck(1, new Version(1, 10, 0)).get();
        BigInteger major = (BigInteger) new ReflectiveCheck(2, new Version(2, 0, 0)).get();
        assertTrue(small.compareTo(minor) < 0 && minor.compareTo(major) < 0);
        assertEquals(BigInteger.ONE.shiftLeft(64).or(BigInteger.valueOf(2L << 32 | 3)), small);
        // Kind 0 with a loader over the test classes should fail with ClassNotFoundException.
        ReflectiveCheck extensions = new ReflectiveCheck(0, new WindowExtensionsLoader(getClass().getClassLoader()));
        assertThrows(ClassNotFoundException.class, extensions::get);
    }

    @Test
    public void windowHelpers() {
        // A feature at left 0, top 500 passes the filter; one at left 10, top 10 does not.
        SidecarDisplayFeature feature = new SidecarDisplayFeature();
        feature.setRect(new Rect(0, 500, 100, 600));
        assertEquals(true, ZeroOriginFeatureFilter.INSTANCE.apply(feature));
        feature.setRect(new Rect(10, 10, 100, 600));
        assertEquals(false, ZeroOriginFeatureFilter.INSTANCE.apply(feature));

        // Names up to 123 characters come back unchanged. A 126-character name keeps its first 124
        // characters and gains "...".
        String text = "x".repeat(124);
        assertEquals(text.substring(1), TraceSections.truncate(text.substring(1)));
        assertEquals(text + "...", TraceSections.truncate(text + "yz"));
        // A 124-character name must go into a trace section without throwing.
        TraceSections.beginSection(text);

        WindowInsetsController controller = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getInsetsController();
        // 8 and 16 are the platform's light status bar and light navigation bar appearance bits.
        // Each helper sets or clears only its own bit, so the value moves 8, 24, 16, 0.
        controller.setSystemBarsAppearance(8, 8);
        SystemBarsHelper.setLightNavigationBars(controller);
        assertEquals(8 | 16, controller.getSystemBarsAppearance());
        SystemBarsHelper.clearLightStatusBars(controller);
        assertEquals(16, controller.getSystemBarsAppearance());
        SystemBarsHelper.clearLightNavigationBars(controller);
        assertEquals(0, controller.getSystemBarsAppearance());

        // Status bar insets of 24 at the top, set on the holder's builder, must survive build,
        // with no override recorded.
        InsetsBuilderHolder holder = new InsetsBuilderHolder();
        holder.builder.setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0));
        BuiltInsets built = holder.build();
        assertEquals(24, built.impl.insets.getInsets(WindowInsets.Type.statusBars()).top);
        assertNull(built.impl.overridden);
    }

    @Test
    public void completionNodeSwapsItselfOut() {
        // prepare returns null while the parent still holds the expected state, and
        // CONDITION_FALSE once that state has been replaced.
        LockFreeHead head = new LockFreeHead();
        AddedNode result = new AddedNode();
        StateHolder parent = new StateHolder();
        HolderState expected = new HolderState();
        parent.state = expected;
        CompletionNode node = new CompletionNode(head, parent, expected);
        node.result = result;
        assertNull(node.prepare(null));
        parent.state = new HolderState();
        assertSame(Symbol.CONDITION_FALSE, node.prepare(null));

        // On success the affected node is relinked to the head, and the head to the result. On a
        // failure value the affected node is relinked straight to the result.
        LockFreeNode affected = new LockFreeNode();
        affected.next = node;
        node.complete(affected, null);
        assertSame(head, affected.next);
        assertSame(result, head.next);

        affected.next = node;
        node.complete(affected, "failed");
        assertSame(result, affected.next);
    }
}
