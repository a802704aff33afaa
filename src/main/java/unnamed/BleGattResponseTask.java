/*
 * Runs one of two deferred jobs for the protection service, selected by mode, and drops any job
 * tied to a GATT object that is no longer the service's current one. Mode 0 is a timeout check: if
 * the given request is still pending on the same connection, the service treats the link as lost
 * and resyncs. Mode 1 handles one notification payload. Lines starting with "@" are
 * acknowledgements, matched against the write tracker's sequence; they lead either to a
 * characteristic read or to finishing the current command with a failure reason. Other lines are
 * comma-separated telemetry records that update the service's state map before status is
 * published.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.veltalio.veltalio.ProtectionService;

public final class BleGattResponseTask implements Runnable {
    /**
     * 0 means a timeout check whose data is a GattRequest; any other value means a notification
     * whose data is a byte array, so the cast in run() follows this field.
     */
    public final int mode;
    public final BluetoothGatt gatt;
    public final ProtectionService service;
    public final Object data;

    /**
     * Mode 1: the bytes are decoded as UTF-8 when the task runs, not when it is created.
     */
    public BleGattResponseTask(BluetoothGatt bluetoothGatt, ProtectionService protectionService, byte[] bArr) {
        this.mode = 1;
        this.gatt = bluetoothGatt;
        this.service = protectionService;
        this.data = bArr;
    }

    /**
     * Mode 0: meant to run after a delay, so by then the request may already have completed.
     */
    public BleGattResponseTask(ProtectionService protectionService, GattRequest command, BluetoothGatt bluetoothGatt) {
        this.mode = 0;
        this.service = protectionService;
        this.data = command;
        this.gatt = bluetoothGatt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProtectionService protectionService = this.service;
        switch (mode) {
            case 0:
                {
                    GattRequest operation = (GattRequest) data;
                    // Both checks compare identity: if the request finished or the connection was
                    // replaced, the timeout is stale and nothing happens.
                    if (protectionService.pendingRequest == operation && protectionService.gatt == gatt) {
                        protectionService.onConnectionLost("蓝牙操作超时，重新同步");
                    }
                    return;
                }
            // Covers mode 1 and any value other than 0.
            default:
                {
                    byte[] notification = (byte[]) data;
                    // Notifications from an earlier connection are ignored, so they cannot change
                    // the current state.
                    if (gatt != protectionService.gatt) {
                        return;
                    }
                    String notific = new String(notification, StandardCharsets.UTF_8);
                    if (notific.startsWith("@")) {
                        // Acknowledgement: "@<hex seq> OK|ERR [code]"
                        Pattern pattern = Pattern.compile("@([0-9A-Fa-f]{4}) (OK|ERR)(?: ([A-Z]+))?");
                        Matcher matcher = pattern.matcher(notific);
                        RegexMatch mr;
                        if (!matcher.matches()) {
                            mr = null;
                        } else {
                            mr = new RegexMatch(matcher, notific);
                        }
                        AckReply ack = null;
                        if (mr != null) {
                            List<String> groups = mr.groupValues();
                            String seq_text = groups.get(1);
                            // The group is exactly four hex digits, so the value is always between
                            // 0 and 65535.
                            int ack_seq = Integer.parseInt(seq_text, 16);
                            boolean cond = Objects.equals(groups.get(2), "OK");
                            String code = groups.get(3);
                            ack = new AckReply(ack_seq, code, cond);
                        }
                        if (ack != null) {
                            int ack_seq = ack.seq;
                            Command write_pending = protectionService.currentCommand;
                            if (write_pending != null) {
                                WriteTracker write_state = protectionService.writeTracker;
                                // Only an acknowledgement for the current sequence that has not
                                // yet been consumed is handled, and setting pending consumes it,
                                // so a repeated acknowledgement is ignored.
                                if (ack_seq == write_state.sequence && !write_state.pending && ack_seq >= 0) {
                                    write_state.pending = true;
                                    if (!ack.ok) {
                                        String reason;
                                        switch (ack.code) {
                                            case "STORAGE":
                                                reason = "设备配置保存失败";
                                                break;
                                            case "MUTED":
                                                reason = "设备声音已关闭或音量为0";
                                                break;
                                            case "POWER":
                                                reason = "发射功率设置或回读失败";
                                                break;
                                            case "RANGE":
                                                reason = "参数超出允许范围";
                                                break;
                                            default:
                                                reason = "设备拒绝设置，请检查指令";
                                                break;
                                        }
                                        Command setting_command = protectionService.currentCommand;
                                        // When the command asked for saving, the reason is
                                        // prefixed to say that the setting took effect but could
                                        // not be saved.
                                        protectionService.finishCommand(setting_command.save
                                                ? "已生效，但保存失败：".concat(reason) : reason, false);
                                    } else {
                                        // On OK the service goes on to read a characteristic,
                                        // passing a kind-0 ServiceTask that carries the same
                                        // command.
                                        protectionService.readCharacteristic(new ServiceTask(0, protectionService, write_pending));
                                    }
                                }
                            }
                        }
                    } else {
                        // Telemetry lines: comma-separated, first field is the record type
                        String str2 = ",";
                        // Splits by hand and keeps every empty field, so "R,512,4875,1" gives
                        // ["R","512","4875","1"] and "E,," gives ["E","",""].
                        int i4 = notific.indexOf(str2);
                        List v;
                        if (i4 != -1) {
                            ArrayList list_1 = new ArrayList(10);
                            v = list_1;
                            int start = 0;
                            do {
                                list_1.add(notific.subSequence(start, i4).toString());
                                start = str2.length() + i4;
                                i4 = notific.indexOf(str2, start);
                            } while (i4 != -1);
                            list_1.add(notific.subSequence(start, notific.length()).toString());
                        } else {
                            // A line with no comma becomes a one-element list holding the whole
                            // line.
                            v = Collections.singletonList(notific);
                        }
                        // A missing field or a non-numeric value throws, and the handler only
                        // logs, so status is not published for that line.
                        try {
                            String code = (String) (!v.isEmpty() ? v.get(0) : null);
                            if (code != null) {
                                switch (code) {
                                    case "E":
                                        {
                                            // Example: "E,3,2,1" stores episode 3, state "WEAK
                                            // SIGNAL" (index 2) and alarm 1; an index outside 0 to
                                            // 8 stores "NO DATA".
                                            List list_2 = Arrays.asList(new String[]{"WAITING", "CONNECTED", "WEAK SIGNAL",
                                                    "TOO FAR", "LINK LOST", "RECOVERING", "NO DATA", "DISARMED", "READING"});
                                            protectionService.state.put("episode", Integer.parseInt((String) v.get(1)));
                                            Map map = protectionService.state;
                                            int state_index = Integer.parseInt((String) v.get(2));
                                            map.put("state",
                                                    state_index >= 0 && state_index < list_2.size() ? list_2.get(state_index)
                                                    : "NO DATA");
                                            protectionService.state.put("alarm", Integer.parseInt((String) v.get(3)));
                                            protectionService.addLog("设备状态 " + protectionService.state.get("state"));
                                            // Runs after episode, state and alarm are all stored,
                                            // so the check sees the new record.
                                            protectionService.evaluateAlarmState();
                                            break;
                                        }
                                    case "R":
                                        // The counter goes up before any parsing, so a malformed R
                                        // line still advances it.
                                        protectionService.sampleSerial += 1L;
                                        protectionService.state.put("raw", Integer.parseInt((String) v.get(1)));
                                        // The device sends tenths, so "4875" is stored as 487.5.
                                        protectionService.state.put("ema", Integer.parseInt((String) v.get(2)) / 10.0);
                                        protectionService.state.put("fresh", Integer.parseInt((String) v.get(3)));
                                        // A new sample resets its age to zero.
                                        protectionService.state.put("age_ms", 0);
                                        break;
                                    case "T":
                                        protectionService.state.put("low_ms", Integer.parseInt((String) v.get(1)));
                                        protectionService.state.put("remaining_ms", Integer.parseInt((String) v.get(2)));
                                        break;
                                }
                            }
                            // Also runs for record types that match no case, so any well-formed
                            // line republishes status.
                            protectionService.publishStatus();
                        } catch (Exception e) {
                            protectionService.addLog("忽略无效通知");
                        }
                    }
                    return;
                }
        }
    }
}
