/*
 * Tests the protection service from its start against the simulated tag. It covers the connect
 * stages, telemetry parsing, dropping lines from a replaced link, and command framing, sequencing
 * and refusals. It also covers the GATT request queue and its timeout, connect timeouts with
 * back-off, and the adapter going off and on. gatts counts the GATT clients opened on the tag's
 * device, one per connect attempt. adapterState sets the shadow adapter and broadcasts the
 * matching state change.
 */
package xyz.veltalio.veltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.GattRequest;
import unnamed.RssiRequest;

/** Connection, telemetry, commands, the GATT queue and reconnects, from the service's start. */
public class ProtectionServiceTest extends TagTestBase {
    int gatts() {
        return shadowOf(tag.device).getBluetoothGatts().size();
    }

    static void adapterState(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle(10);
    }

    @Test
    public void connectsThroughNotificationsAndTheFirstStatusRead() {
        // A full start ends connected, with the ready status and the reported state CONNECTED.
        start();
        assertTrue(service.connected);
        assertEquals("已连接", service.connectionStatus);
        assertEquals(true, service.buildStatus().get("ready"));
        assertEquals("CONNECTED", service.state.get("state"));
        // Notifications on fff2 were switched on through its configuration descriptor.
        assertTrue(Arrays.equals(new byte[]{1, 0}, shadowOf(tag.gatt).getLatestWrittenBytes()));
    }

    @Test
    public void discoveryStartsWhenTheMtuIsNeverAnswered() {
        // With no MTU answer the service waits in the mtu stage, then goes on and connects within
        // 1000 ms.
        tag.answersMtu = false;
        start();
        assertEquals("mtu", service.stage);
        idle(1000);
        assertTrue(service.connected);
    }

    @Test
    public void anIncompatibleTagIsDropped() {
        // Protocol 2 is refused as incompatible, and the service drops the link and reports that
        // it is reconnecting.
        tag.protocol = 2;
        start();
        assertFalse(service.connected);
        assertEquals("固件协议不兼容", service.result);
        assertEquals(true, service.buildStatus().get("reconnecting"));
    }

    @Test
    public void telemetryLinesUpdateTheState() {
        start();
        tag.changeState(2);
        // The reading's 4875 shows up as an ema of 487.5 and counts as sample 1. The timer's 800
        // becomes remaining_ms.
        tag.reading(512, 4875, 1);
        tag.timer(1200, 800);
        idle(10);
        assertEquals("WEAK SIGNAL", service.state.get("state"));
        assertEquals(1, service.state.get("episode"));
        assertTrue(service.logs.getLast().endsWith("设备状态 WEAK SIGNAL"));
        assertEquals(1L, service.sampleSerial);
        assertEquals(487.5, service.state.get("ema"));
        assertEquals(0, service.state.get("age_ms"));
        assertEquals(800, service.state.get("remaining_ms"));
        // The E line moves the state to NO DATA, and the R line counts as sample 2 with raw 7. The
        // last log line ends with the ignored-notification text.
        tag.send("E,9,12,0");
        tag.send("R,7");
        idle(10);
        assertEquals("NO DATA", service.state.get("state"));
        assertEquals(2L, service.sampleSerial);
        assertEquals(7, service.state.get("raw"));
        assertTrue(service.logs.getLast().endsWith("忽略无效通知"));
    }

    @Test
    public void linesOfAnOldLinkAreDropped() {
        start();
        // The old link's GATT handle is put back on the tag after the reconnect, so its reading
        // comes from the stale link and leaves the sample count at 0.
        BluetoothGatt old = tag.gatt;
        tag.dropLink();
        idle(1500);
        assertTrue(service.connected);
        tag.gatt = old;
        tag.reading(1, 10, 1);
        idle(10);
        assertEquals(0L, service.sampleSerial);
    }

    @Test
    public void commandsAreFramedCheckedAndQueued() {
        service = start();
        // Starting at 0xFFFE, the next two commands take FFFF and then 0000.
        service.writeSequence = 0xFFFE;
        service.sendCommand("stream 5", false, recorder());
        service.sendCommand("arm 1", false, recorder());
        idle(10);
        // The sequence wraps at 16 bits; one command at a time.
        assertEquals(Arrays.asList("@FFFF stream 5", "@0000 arm 1"), tag.received);
        assertEquals(Arrays.asList("true 已生效", "true 已生效"), answers);
        // Of these three, only a save frame reaches the tag, with sequence 0001. Two are refused
        // as invalid commands, and one reports saved.
        service.sendCommand("12345678901234", true, recorder());
        service.sendCommand("123456789012345", false, recorder());
        service.sendCommand("arm\n1", false, recorder());
        idle(10);
        assertEquals("@0001 save", tag.received.get(2));
        assertEquals(Arrays.asList("false 指令无效", "false 指令无效", "true 已保存"), answers.subList(2, 5));
        answers.clear();
        // With the tag silent, the first of 18 commands is written and waits, the rest queue, and
        // exactly one is refused as busy.
        tag.answers = false;
        for (int i = 0; i < 18; i++) service.sendCommand("arm 1", false, recorder());
        idle(10);
        assertEquals(Arrays.asList("false 设置队列繁忙，请稍后重试"), answers);
        assertEquals(4, tag.received.size());
        // After 3000 ms the unanswered command fails with the no-reply message, and the next
        // queued command is written.
        idle(3000);
        assertEquals("false 设备无应答", answers.get(1));
        assertEquals(5, tag.received.size());
        // Once the connection is lost, a command fails at once, before any idling, because the
        // device is not ready.
        service.onConnectionLost("test");
        service.sendCommand("arm 1", false, recorder());
        assertEquals("false 设备未就绪，不能设置", last());
    }

    @Test
    public void refusalsAreExplainedAndStrayAcksIgnored() {
        start();
        // Each round sends volume 3 with sequence i + 1 in four upper-case hex digits. The ack for
        // 0999 is ignored, and the first matching ERR decides the answer. The later OK for the
        // same sequence adds no answer.
        tag.answers = false;
        String[][] cases = {{" STORAGE", "设备配置保存失败"}, {" MUTED", "设备声音已关闭或音量为0"},
                {" POWER", "发射功率设置或回读失败"}, {" RANGE", "参数超出允许范围"}, {"", "设备拒绝设置，请检查指令"}};
        for (int i = 0; i < cases.length; i++) {
            service.sendCommand("volume 3", false, recorder());
            idle(10);
            String sequence = String.format("@%04X", i + 1);
            tag.send("@0999 ERR RANGE");
            tag.send(sequence + " ERR" + cases[i][0]);
            tag.send(sequence + " OK");
            idle(10);
            assertEquals("false " + cases[i][1], last());
        }
        assertEquals(cases.length, answers.size());
        // A saving command, sequence 0006, that gets ERR STORAGE is reported as applied but not
        // saved.
        service.sendCommand("volume 3", true, recorder());
        idle(10);
        tag.send("@0006 ERR STORAGE");
        idle(10);
        assertEquals("false 已生效，但保存失败：设备配置保存失败", last());
    }

    @Test
    public void theGattQueueRunsOneRequestAndHoldsAtMost24() {
        start();
        // "read" never matches an RSSI answer, so each request stays pending.
        for (int i = 0; i < 26; i++) service.enqueueGattOp(new GattRequest("read", new RssiRequest(), recorder()));
        assertEquals(24, service.gattQueue.size());
        assertEquals(Arrays.asList("false null"), answers);
        // The running request times out within 3500 ms, so the service logs a resync and drops the
        // link.
        idle(3500);
        assertFalse(service.connected);
        assertTrue(service.logs.stream().anyMatch(line -> line.endsWith("蓝牙操作超时，重新同步")));
        // A refused write fails its command at once.
        idle(1500);
        // Characteristic writes now return 257, and the command fails without waiting for the tag.
        shadowOf(tag.gatt).setWriteCharacteristicResult(257);
        service.sendCommand("arm 1", false, recorder());
        assertEquals("false 写入失败", last());
    }

    @Test
    public void anUnansweredConnectTimesOutAndBacksOff() {
        // With the tag out of range, the first attempt has timed out by 28.5 s.
        tag.inRange = false;
        start();
        idle(28_500);
        assertEquals(1, gatts());
        assertEquals("连接超时", service.connectionStatus);
        // Attempts follow 1, 2, 4, 8, then 15 s after each timeout.
        long[] delays = {1000, 2000, 4000, 8000, 15000, 15000};
        // Waiting the delay minus 1 ms shows no new attempt yet. The next 30 001 ms cover that
        // last millisecond plus the new attempt's 30 s timeout. For example, with i = 0 there is
        // still one client at 999 ms, and a second has opened and timed out by the end.
        for (int i = 0; i < delays.length; i++) {
            idle(delays[i] - 1);
            assertEquals(i + 1, gatts());
            idle(30_001);
            assertEquals(i + 2, gatts());
        }
    }

    @Test
    public void bluetoothOffDropsTheLinkAndOnConnectsAgain() {
        start();
        // Switching the adapter off drops the link at once and logs it. After 20 s the status
        // reads as waiting for Bluetooth.
        adapterState(false);
        assertFalse(service.connected);
        assertTrue(service.logs.stream().anyMatch(line -> line.endsWith("蓝牙已关闭")));
        idle(20_000);
        assertEquals("等待蓝牙开启", service.connectionStatus);
        tag.inRange = false;
        // Switching the adapter on opens a new connect attempt immediately.
        adapterState(true);
        assertEquals(2, gatts());
        // The pending back-off attempt is stale now: only the 30 s timeout leads to another.
        idle(29_000);
        assertEquals(2, gatts());
    }
}
