/*
 * Runs a sticky foreground service that keeps a Bluetooth LE link to one saved device address,
 * rebuilds it with backoff after failures, and turns the device's reported state into phone
 * alarms. onStartCommand picks the address and calls connect, and requestMtu then discoverServices
 * carry the link forward. Reads and writes pass through one GATT queue with a single in-flight
 * slot that completeRequest releases. Text commands are serialized on top of it through
 * commandQueue and currentCommand. resetConnection tears all of this down and fails the waiting
 * command callbacks. evaluateAlarmState, triggerAlarm and stopAlarm drive sound, vibration, voice,
 * wake lock and notifications, and buildStatus snapshots everything for ServiceHolder.send.
 */
package xyz.veltalio.veltalio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import unnamed.AudioFocusListener;
import unnamed.BluetoothStateReceiver;
import unnamed.Command;
import unnamed.CommandCallback;
import unnamed.CommandTimeout;
import unnamed.ForegroundCompat;
import unnamed.GattCallback;
import unnamed.GattOperation;
import unnamed.GattRequest;
import unnamed.BleGattResponseTask;
import unnamed.GattStepTimeout;
import unnamed.GattWriteOperation;
import unnamed.LazyProvider;
import unnamed.LocaleTexts;
import unnamed.MapUtils;
import unnamed.ProtectionCallback;
import unnamed.ReadCallback;
import unnamed.ReconnectTask;
import unnamed.ServiceHolder;
import unnamed.ToneAlarmTask;
import unnamed.StatusEntry;
import unnamed.StubCallback;
import unnamed.VoiceAnnouncer;
import unnamed.WriteTracker;

public final class ProtectionService extends Service {
    /**
     * These ids sit on the Bluetooth base UUID with 16-bit short ids fff0 to fff3 for the device's
     * service and characteristics; clientConfigUuid is the standard 0x2902 client characteristic
     * configuration descriptor.
     */
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID readCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Reconnects, step timeouts, command timeouts and alarm ticks are all posted to this
     * main-looper handler, so onDestroy can drop every pending one with a single
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The lambdas defer getSharedPreferences and getSystemService until the provider invokes them,
     * because the Context is not attached yet while field initialisers run.
     */
    public final LazyProvider prefsProvider = new LazyProvider(() -> getSharedPreferences("veltalio", MODE_PRIVATE));
    public final LazyProvider bluetoothManagerProvider = new LazyProvider(() -> getSystemService(BluetoothManager.class));
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * An empty address means no target: connect and scheduleReconnect return at once while it is
     * empty.
     */
    public String address = "";
    public boolean connected;
    public boolean discovered;
    public int reconnectAttempts;
    public String connectionStatus = "未连接";
    public String stage = "", result = "";
    /**
     * Holds the device's latest reported fields; getIntState reads "initialized", "armed", "alarm"
     * and "suppressed", evaluateAlarmState compares "state" with "TOO FAR" and "CONNECTED", and
     * resetConnection writes 0 to "fresh" and "connected".
     */
    public LinkedHashMap<String, Object> state = new LinkedHashMap<>();
    public final ArrayDeque<String> logs = new ArrayDeque<>();
    public long sampleSerial;
    public Integer phoneRssi;
    /**
     * While set, triggerAlarm returns at once; only evaluateAlarmState and disconnectByUser clear
     * it, and stopAlarm leaves it set.
     */
    public boolean alarmLatched;
    /**
     * An elapsedRealtime deadline; the phone alarm counts as active only while it lies in the
     * future, and stopAlarm sets it to 0.
     */
    public long alarmUntil;
    public boolean alarmOnDisconnect;
    /**
     * Blocks connect and scheduleReconnect; user disconnect and onDestroy set it for good, and
     * onStartCommand holds it only while it resets the old link.
     */
    public boolean suppressReconnect;
    /**
     * Incremented for each new connection, user disconnect and scheduled retry; each ReconnectTask
     * is given the value current when it was posted.
     */
    public int connectEpoch;
    /**
     * gattQueue with pendingRequest keeps at most one GATT operation in flight, with at most 24
     * waiting.
     */
    public final ArrayDeque<GattRequest> gattQueue = new ArrayDeque<>();
    public GattRequest pendingRequest;
    /**
     * A 16-bit counter stamped into each command frame; writeTracker.sequence mirrors the sequence
     * being awaited, or -1 when none is.
     */
    public int writeSequence;
    public final WriteTracker writeTracker = new WriteTracker();
    /**
     * At most 16 commands wait here; currentCommand is the one being written and is never also in
     * the queue.
     */
    public final ArrayDeque<Command> commandQueue = new ArrayDeque<>();
    public Command currentCommand;
    public VoiceAnnouncer voiceAlarm;
    public boolean voiceAlarmOn;
    public long voiceDeadline;
    public PowerManager.WakeLock wakeLock;
    public boolean phoneSound = true;
    public boolean phoneVibration = true;
    public ToneGenerator toneGenerator;
    public AudioFocusRequest audioFocusRequest;
    public boolean audioFocused;
    public boolean streamEnabled;
    /**
     * True once showForeground has run; setConnectionStatus, reloadSettings and stopAlarm refresh
     * the notification only while it holds.
     */
    public boolean foregroundActive;
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);
    /**
     * initRunnable is posted once from onCreate; alarmTickRunnable is posted by triggerAlarm and
     * removed by stopAlarm.
     */
    public final ToneAlarmTask initRunnable = new ToneAlarmTask(1, this);
    public final ToneAlarmTask alarmTickRunnable = new ToneAlarmTask(0, this);
    public final GattCallback gattCallback = new GattCallback(this);

    public ProtectionService() {
        // -1 is the same "no write awaited" value that finishCommand and resetConnection restore.
        writeTracker.sequence = -1;
    }

    /**
     * Asks for a 185-byte MTU; if the request is refused or throws, it goes straight to
     * discoverServices. In both cases a GattStepTimeout bound to this gatt with step 1 is posted
     * 2.5 s later, and the guard in discoverServices makes a repeated call for the same gatt
     * harmless. A null gatt returns after setting stage and status but before posting the timeout.
     */
    public static final void requestMtu(ProtectionService service) {
        service.stage = "mtu";
        service.setConnectionStatus("读取设备服务");
        BluetoothGatt target = service.gatt;
        if (target == null) return;
        try {
            if (!target.requestMtu(185)) service.discoverServices(target);
        } catch (Exception exception) {
            service.discoverServices(target);
        }
        service.handler.postDelayed(new GattStepTimeout(service, target, 1), 2_500L);
    }

    /**
     * Sets suppressReconnect and bumps the epoch first, so the teardown that follows schedules no
     * retry. resetConnection fails every queued command with its reason, and the latch is cleared
     * so a later link can alarm again. stopAlarm still sees foregroundActive true and refreshes
     * the notification just before stopForeground removes it. The caller's callback reports
     * success last.
     */
    public static final void disconnectByUser(CommandCallback callback, ProtectionService service) {
        service.suppressReconnect = true;
        service.connectEpoch++;
        service.resetConnection("已主动断开");
        service.stopAlarm();
        service.alarmLatched = false;
        service.setConnectionStatus("已断开");
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.foregroundActive = false;
        service.stopSelf();
        callback.complete(Boolean.TRUE, "已断开");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; status leaves through ServiceHolder.send in publishStatus
        // instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this static reference only while it still points at this instance, so a
        // newer instance keeps its own.
        ServiceHolder.service = this;
        // The announcer exists only while the voiceAlarm preference is on; reloadSettings creates
        // or releases it later.
        if (getPrefs().getBoolean("voiceAlarm", false)) voiceAlarm = new VoiceAnnouncer(this);
        phoneSound = getPrefs().getBoolean("phoneSound", true);
        phoneVibration = getPrefs().getBoolean("phoneVibration", true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The status channel is low importance; the alerts channel is high importance with its own
        // sound and vibration off, because updateAlarmOutput plays the tone and vibration itself.
        manager.createNotificationChannel(new NotificationChannel("protection", "防丢保护运行状态", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alerts = new NotificationChannel("alerts", "防丢报警", NotificationManager.IMPORTANCE_HIGH);
        alerts.setSound(null, null);
        alerts.enableVibration(false);
        manager.createNotificationChannel(alerts);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the receiver is registered with an explicit export flag; older versions take
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
        // Posted rather than run, so initRunnable executes after onCreate has returned.
        handler.post(initRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "silence" is the action of the stop button on alarm notifications; it stops the local
        // alarm and, if linked, tells the device "alarm_stop" without touching the connection or
        // the foreground state.
        if (Objects.equals(intent == null ? null : intent.getAction(), "silence")) {
            stopAlarm();
            if (connected) sendCommand("alarm_stop", false, new StubCallback(4));
        } else {
            // Every other start, including the null intent of a sticky restart, enters the
            // foreground first, as a started foreground service must do promptly.
            showForeground(false);
            String nextAddress = intent == null ? null : intent.getStringExtra("address");
            // No extra falls back to the saved address; a null from prefs becomes "" so the length
            // check below cannot throw.
            if (nextAddress == null) {
                nextAddress = getPrefs().getString("address", "");
                if (nextAddress == null) nextAddress = "";
            }
            // Reconnects only for a non-empty address that differs from the current one or has no
            // live gatt; a repeated start for the same linked address leaves the link alone.
            if (nextAddress.length() > 0 && (!nextAddress.equals(address) || gatt == null)) {
                // Retries are held off while the old link is reset, the new address is saved, and
                // then the counters restart: attempts back to 0 and a fresh epoch before connect.
                suppressReconnect = true;
                resetConnection("重新连接");
                address = nextAddress;
                getPrefs().edit().putString("address", address).apply();
                suppressReconnect = false;
                reconnectAttempts = 0;
                connectEpoch++;
                connect();
            }
        }
        // START_STICKY restarts the service with a null intent, and the address then comes from
        // prefs.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        suppressReconnect = true;
        // Pending reconnects and timeouts are dropped before the teardown, so none runs against a
        // stopped service.
        handler.removeCallbacksAndMessages(null);
        resetConnection("服务已停止");
        foregroundActive = false;
        stopAlarm();
        // Unlike stopAlarm, this also shuts the TTS engine down, since the announcer is discarded.
        if (voiceAlarm != null) {
            if (voiceAlarm.player != null) voiceAlarm.player.release();
            voiceAlarm.player = null;
            if (voiceAlarm.tts != null) voiceAlarm.tts.stop();
            if (voiceAlarm.tts != null) voiceAlarm.tts.shutdown();
            voiceAlarm.tts = null;
        }
        voiceAlarm = null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here.
        try { unregisterReceiver(stateReceiver); } catch (Exception ignored) { }
        if (ServiceHolder.service == this) ServiceHolder.service = null;
        super.onDestroy();
    }

    /**
     * Copying the device map keeps later state.put calls from changing a published snapshot.
     * "ready" needs both a link and initialized == 1. "reconnecting" is true only when retries are
     * allowed, no link is up and at least one retry has been scheduled since the counter last
     * reset.
     */
    public final Map<String, Object> buildStatus() {
        // Snapshot of the device state: empty, single-entry or copied map
        LinkedHashMap<String, Object> current = state;
        int size = current.size();
        Map device;
        if (size == 0) {
            device = Collections.emptyMap();
        } else if (size == 1) {
            Map.Entry<String, Object> entry = current.entrySet().iterator().next();
            device = Collections.singletonMap(entry.getKey(), entry.getValue());
        } else {
            device = new LinkedHashMap<>(current);
        }
        return MapUtils.mapOf(new StatusEntry[]{
                new StatusEntry("type", "state"),
                new StatusEntry("sampleSerial", sampleSerial),
                new StatusEntry("connection", connectionStatus),
                new StatusEntry("ready", connected && getIntState("initialized") == 1),
                new StatusEntry("device", device),
                new StatusEntry("phoneRssi", phoneRssi),
                new StatusEntry("address", address),
                new StatusEntry("phoneSound", phoneSound),
                new StatusEntry("phoneVibration", phoneVibration),
                new StatusEntry("phoneAlarm", alarmUntil > SystemClock.elapsedRealtime()),
                new StatusEntry("alarmLatched", alarmLatched),
                new StatusEntry("reconnecting", !suppressReconnect && !connected && reconnectAttempts > 0),
                new StatusEntry("stage", stage),
                new StatusEntry("result", result),
                new StatusEntry("logs", new ArrayList<>(logs))
        });
    }

    public final void publishStatus() {
        // Sends a fresh snapshot on each call, so every state change that calls it publishes the
        // full status.
        ServiceHolder.send(buildStatus());
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) prefsProvider.get();
    }

    public final Vibrator getVibrator() {
        // From API 31 the default vibrator comes from VibratorManager; older versions ask for the
        // Vibrator service directly.
        if (Build.VERSION.SDK_INT >= 31) {
            return getSystemService(VibratorManager.class).getDefaultVibrator();
        }
        return getSystemService(Vibrator.class);
    }

    /**
     * Missing or non-numeric values read as 0, so absent flags count as off; a value of 1.7 reads
     * as 1 through intValue.
     */
    public final int getIntState(String key) {
        Object value = state.get(key);
        Number number = value instanceof Number ? (Number) value : null;
        return number != null ? number.intValue() : 0;
    }

    public final void addLog(String message) {
        // Locale.US keeps the HH:mm:ss digits ASCII whatever the device language is.
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + message;
        logs.addLast(line);
        while (logs.size() > 100) logs.removeFirst();
    }

    /**
     * Does nothing while retries are suppressed or no address is set. With no adapter, or with
     * Bluetooth off, it records the wait and backs off. Otherwise it opens an LE link with
     * autoConnect false and arms a 30 s GattStepTimeout with step 0 for that gatt. Failures such
     * as getRemoteDevice rejecting a malformed address go to onConnectionLost, which schedules the
     * next retry.
     */
    public final void connect() {
        if (suppressReconnect || address.length() == 0) return;
        BluetoothAdapter adapter = ((BluetoothManager) bluetoothManagerProvider.get()).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            setConnectionStatus("等待蓝牙开启");
            scheduleReconnect();
            return;
        }
        try {
            stage = "connecting";
            setConnectionStatus("正在连接");
            gatt = ((BluetoothManager) bluetoothManagerProvider.get()).getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(new GattStepTimeout(this, gatt, 0), 30_000L);
        } catch (Exception exception) {
            String message = exception.getMessage();
            onConnectionLost(message == null ? "连接失败" : message);
        }
    }

    public final void discoverServices(BluetoothGatt target) {
        // Ignores a stale gatt, a second call while discovery runs, and calls after the link is
        // ready, so requestMtu's fallback and any later call for the same gatt start discovery at
        // most once.
        if (gatt != target || Objects.equals(stage, "discovering") || connected) return;
        stage = "discovering";
        if (!target.discoverServices()) onConnectionLost("无法读取蓝牙服务");
    }

    public final void enqueueGattOp(GattRequest request) {
        // On overflow the request fails at once with a null value and is never queued.
        if (gattQueue.size() >= 24) {
            request.callback.complete(Boolean.FALSE, null);
            return;
        }
        gattQueue.addLast(request);
        processGattQueue();
    }

    public final void readCharacteristic(ReadCallback callback) {
        BluetoothGattCharacteristic characteristic = readCharacteristic;
        // A characteristic that discovery did not find fails the read immediately instead of
        // queuing it.
        if (characteristic == null) {
            callback.complete(Boolean.FALSE);
            return;
        }
        enqueueGattOp(new GattRequest("read", new GattOperation(2, characteristic), new ProtectionCallback(this, callback, 2)));
    }

    /**
     * Only the pending request of the same kind ("read" or "write") is finished, so mismatched or
     * late responses are dropped. The slot is cleared before the callback runs, which lets the
     * callback enqueue more work, and then the next request starts.
     */
    public final void completeRequest(String kind, boolean success, byte[] value) {
        GattRequest request = pendingRequest;
        if (request == null || !request.kind.equals(kind)) return;
        pendingRequest = null;
        request.callback.complete(success, value);
        processGattQueue();
    }

    public final void processGattQueue() {
        // Waits while one operation is in flight. With no gatt, every queued request fails in
        // order. An operation that returns false or throws fails at once, and the method recurses
        // to the next one.
        if (pendingRequest != null || gattQueue.isEmpty()) return;
        BluetoothGatt target = gatt;
        if (target == null) {
            while (!gattQueue.isEmpty()) {
                gattQueue.removeFirst().callback.complete(Boolean.FALSE, null);
            }
            return;
        }
        GattRequest request = gattQueue.removeFirst();
        pendingRequest = request;
        boolean ok;
        try {
            ok = (Boolean) request.operation.execute(target);
        } catch (Exception exception) {
            ok = false;
        }
        if (!ok) {
            pendingRequest = null;
            request.callback.complete(Boolean.FALSE, null);
            processGattQueue();
            return;
        }
        // Each accepted operation gets 3.5 s before BleGattResponseTask checks it.
        handler.postDelayed(new BleGattResponseTask(this, request, target), 3500L);
    }

    public final void sendCommand(String text, boolean save, CommandCallback callback) {
        if (!connected) {
            callback.complete(Boolean.FALSE, "设备未就绪，不能设置");
            return;
        }
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        if (payload.length > 14 || text.indexOf(10) >= 0 || text.indexOf(13) >= 0) {
            callback.complete(Boolean.FALSE, "指令无效");
            return;
        }
        if (commandQueue.size() >= 16) {
            callback.complete(Boolean.FALSE, "设置队列繁忙，请稍后重试");
            return;
        }
        commandQueue.addLast(new Command(text, save, callback));
        if (currentCommand == null && !commandQueue.isEmpty()) {
            currentCommand = commandQueue.removeFirst();
            sendNextCommand();
        }
    }

    public final void sendNextCommand() {
        Command command = currentCommand;
        if (command == null) return;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (characteristic == null) {
            finishCommand("控制服务缺失", false);
            return;
        }
        // Wraps at 16 bits: 65535 becomes 0. Sequence 10 with "stream 5" gives the frame "@000A
        // stream 5".
        writeSequence = (writeSequence + 1) & 0xffff;
        int sequence = writeSequence;
        writeTracker.sequence = sequence;
        writeTracker.pending = false;
        // A command queued with save=true sends the literal text "save" instead of its own text.
        String wireText = command.save ? "save" : command.text;
        byte[] data = String.format(Locale.US, "@%04X %s", sequence, wireText).getBytes(StandardCharsets.UTF_8);
        result = command.save ? "已生效，正在保存" : "发送中";
        publishStatus();
        enqueueGattOp(new GattRequest("write", new GattWriteOperation(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic, data), new ProtectionCallback(this, command, 0)));
        // A CommandTimeout for this command and sequence is posted 3 s after the write is queued.
        handler.postDelayed(new CommandTimeout(this, command, sequence), 3_000L);
    }

    /**
     * currentCommand is cleared before the callback runs, so a callback that calls sendCommand
     * starts its command at once. The null check below then keeps a second command from starting
     * over it.
     */
    public final void finishCommand(String message, boolean success) {
        Command current = currentCommand;
        currentCommand = null;
        writeTracker.sequence = -1;
        writeTracker.pending = true;
        result = message;
        publishStatus();
        if (current != null) current.callback.complete(success, message);
        if (currentCommand == null && !commandQueue.isEmpty()) {
            currentCommand = commandQueue.removeFirst();
            sendNextCommand();
        }
    }

    /**
     * The flag is kept even without a link; "stream 5" or "stream 1" is sent only while linked.
     */
    public final void setStreamEnabled(boolean value) {
        streamEnabled = value;
        if (connected) sendCommand("stream " + (value ? 5 : 1), false, new StubCallback(3));
    }

    public final void onConnectionLost(String reason) {
        // wasConnected is read before resetConnection clears it. Only a link that had been up,
        // with retries allowed and the device armed, gets an extra ReconnectTask after 2 s. That
        // task captures connectEpoch before scheduleReconnect increments it.
        boolean wasConnected = connected;
        resetConnection(reason);
        setConnectionStatus(reason);
        if (wasConnected && !suppressReconnect && getIntState("armed") == 1) {
            handler.postDelayed(new ReconnectTask(this, connectEpoch, 0), 2_000L);
        }
        scheduleReconnect();
    }

    public final void scheduleReconnect() {
        if (suppressReconnect || address.length() == 0) return;
        // Each schedule takes a new epoch, so every posted ReconnectTask carries a distinct value.
        int epoch = ++connectEpoch;
        // Backoff by attempt: 0→1 s, 1→2 s, 2→4 s, 3→8 s, then 15 s for every later attempt. The
        // counter resets when onStartCommand starts a new connection or a link becomes usable.
        int attempt = Math.min(reconnectAttempts++, 4);
        // The fifth entry, 15 s, serves attempt index 4 and, through Math.min, every later
        // attempt.
        long[] delays = new long[]{1_000L, 2_000L, 4_000L, 8_000L, 15_000L};
        long delay = delays[attempt];
        // Publishing here lets the status show "reconnecting" as soon as a retry is pending.
        publishStatus();
        handler.postDelayed(new ReconnectTask(epoch, this), delay);
    }

    public final void resetConnection(String reason) {
        connected = false;
        stage = "";
        discovered = false;
        phoneRssi = null;
        state.put("fresh", 0);
        state.put("connected", 0);
        BluetoothGatt target = gatt;
        // gatt is nulled before disconnect and close, so discoverServices and processGattQueue
        // already treat the old object as stale.
        gatt = null;
        try {
            if (target != null) target.disconnect();
            if (target != null) target.close();
        } catch (Exception ignored) { }
        readCharacteristic = null;
        writeCharacteristic = null;
        Command current = currentCommand;
        currentCommand = null;
        writeTracker.sequence = -1;
        writeTracker.pending = true;
        // The queued commands are copied and cleared before their callbacks run, and connected is
        // already false, so a callback that sends again fails instead of queuing into a dead link.
        List<Command> commands = new ArrayList<>(commandQueue);
        commandQueue.clear();
        gattQueue.clear();
        pendingRequest = null;
        if (current != null) current.callback.complete(Boolean.FALSE, reason);
        for (Command command : commands) {
            command.callback.complete(Boolean.FALSE, reason);
        }
    }

    /**
     * Each status change is logged, published, and shown in the notification, keeping the alarm
     * title while the alarm deadline is still ahead.
     */
    public final void setConnectionStatus(String value) {
        connectionStatus = value;
        addLog(value);
        publishStatus();
        if (foregroundActive) showForeground(alarmUntil > SystemClock.elapsedRealtime());
    }

    /**
     * When alarm and armed are both 1, a suppressed device only stops the phone alarm and keeps
     * the latch; otherwise it triggers, naming weak signal for "TOO FAR" and a link fault for any
     * other state. Without that pair nothing changes unless the state is "CONNECTED" or armed is
     * 0; then the alarm stops and the latch clears. For example, alarm 0, armed 1 and "TOO FAR"
     * leave a running alarm untouched.
     */
    public final void evaluateAlarmState() {
        if (getIntState("alarm") == 1 && getIntState("armed") == 1) {
            if (getIntState("suppressed") == 1) {
                stopAlarm();
                return;
            }
            triggerAlarm("设备".concat(Objects.equals(state.get("state"), "TOO FAR") ? "信号持续偏弱" : "连接异常"));
            return;
        }
        if (!Objects.equals(state.get("state"), "CONNECTED") && getIntState("armed") != 0) return;
        stopAlarm();
        alarmLatched = false;
    }

    public final void triggerAlarm(String reason) {
        if (alarmLatched) return;
        alarmLatched = true;
        // Alarm output lasts 60 s from now unless stopAlarm ends it sooner.
        alarmUntil = SystemClock.elapsedRealtime() + 60_000L;
        addLog(reason);
        // alarmOnDisconnect records whether the alarm started with no link; the voice preference
        // is sampled once, and voiceDeadline is set 3 s ahead.
        alarmOnDisconnect = !connected;
        voiceAlarmOn = getPrefs().getBoolean("voiceAlarm", false);
        voiceDeadline = SystemClock.elapsedRealtime() + 3_000L;
        showForeground(true);
        updateAlarmOutput();
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VeltaLio:alarm");
        // The 65 s wake-lock timeout outlasts the 60 s alarm window by 5 s; stopAlarm releases it
        // earlier if it is still held.
        wakeLock.acquire(65_000L);
        // Id 2 keeps the alert apart from the foreground notification (id 1), and stopAlarm
        // cancels it by that id.
        getSystemService(NotificationManager.class).notify(2, buildNotification(reason, "alerts", true));
        handler.post(alarmTickRunnable);
        publishStatus();
    }

    public final void updateAlarmOutput() {
        boolean alarmActive = alarmUntil > SystemClock.elapsedRealtime();
        AudioManager audioManager = getSystemService(AudioManager.class);
        // The tone is created only after transient focus is granted, at volume 70 on the alarm
        // stream. If focus is denied, toneGenerator stays null, so the next call asks again.
        if (alarmActive && phoneSound) {
            if (toneGenerator == null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(new AudioFocusListener(this))
                        .build();
                audioFocusRequest = request;
                audioFocused = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (audioFocused) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
            }
        } else {
            if (toneGenerator != null) toneGenerator.release();
            toneGenerator = null;
            audioFocused = false;
            if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        }
        // Vibration is cancelled on every call and restarted only while the alarm is active; the
        // waveform waits 0 ms, buzzes 200 ms, pauses 300 ms and repeats from index 0 until
        // cancelled.
        getVibrator().cancel();
        if (alarmActive && phoneVibration) {
            getVibrator().vibrate(VibrationEffect.createWaveform(new long[]{0L, 200L, 300L}, 0));
        }
    }

    /**
     * Reads the three preferences, then creates or tears down the announcer. With phone sound off,
     * voice playback also stops but TTS is kept, so sound settings govern voice too. Output,
     * notification and status are then refreshed to match.
     */
    public final void reloadSettings() {
        SharedPreferences preferences = getPrefs();
        phoneSound = preferences.getBoolean("phoneSound", true);
        phoneVibration = getPrefs().getBoolean("phoneVibration", true);
        boolean voiceEnabled = getPrefs().getBoolean("voiceAlarm", false);
        VoiceAnnouncer announcer = voiceAlarm;
        if (voiceEnabled) {
            if (announcer == null) voiceAlarm = new VoiceAnnouncer(this);
        } else {
            if (announcer != null) {
                if (announcer.player != null) announcer.player.release();
                announcer.player = null;
                if (announcer.tts != null) announcer.tts.stop();
                if (announcer.tts != null) announcer.tts.shutdown();
                announcer.tts = null;
            }
            voiceAlarm = null;
            voiceAlarmOn = false;
        }
        if (!phoneSound && voiceAlarm != null) {
            if (voiceAlarm.player != null) voiceAlarm.player.release();
            voiceAlarm.player = null;
            if (voiceAlarm.tts != null) voiceAlarm.tts.stop();
        }
        updateAlarmOutput();
        if (foregroundActive) showForeground(alarmUntil > SystemClock.elapsedRealtime());
        publishStatus();
    }

    public final Notification buildNotification(String text, String channelId, boolean alarm) {
        Intent intent = new Intent(this, MainActivity.class);
        // Immutable pending intents updated in place; request codes 0 and 1 keep the activity and
        // the silence intents distinct.
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
        PendingIntent silenceIntent = PendingIntent.getService(this, 1,
                new Intent(this, ProtectionService.class).setAction("silence"), pendingFlags);
        boolean disconnectedAlarm = alarm && !connected;
        // Texts come from a context configured for the language chosen in prefs, not from the
        // device locale.
        String language = LocaleTexts.resolveLanguage(this, getPrefs().getString("language", "system"));
        Locale locale = Locale.forLanguageTag(language);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        Context context = createConfigurationContext(configuration);
        int titleRes;
        // Alarm titles depend on the link: no link gives the disconnected title, a live link the
        // far title. Outside an alarm, the title shows reconnecting when there is no link and a
        // retry is scheduled, active when linked and armed, and inactive otherwise.
        if (disconnectedAlarm) {
            titleRes = R.string.alarm_disconnected;
        } else if (alarm) {
            titleRes = R.string.alarm_far;
        } else {
            boolean ready = connected;
            titleRes = !ready && reconnectAttempts > 0 ? R.string.alarm_reconnecting
                    : ready && getIntState("armed") == 1 ? R.string.alarm_active
                    : R.string.alarm_inactive;
        }
        String title = context.getString(titleRes);
        // Alarm text comes from LocaleTexts; outside "zh" the passed status text is replaced by
        // the title, while "zh" keeps it.
        if (alarm) {
            text = LocaleTexts.alarmText(language, disconnectedAlarm);
        } else if (!language.equals("zh")) {
            text = title;
        }
        Notification.Builder builder = new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_protection)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOngoing(!alarm)
                .setCategory(alarm ? "alarm" : "service");
        // Only alarm notifications get the stop action and are not ongoing; showForeground always
        // passes false, so the foreground notification never carries the button.
        if (alarm) {
            builder.addAction(new Notification.Action.Builder(null,
                    context.getString(R.string.alarm_stop), silenceIntent).build());
        }
        return builder.build();
    }

    public final void showForeground(boolean alarm) {
        Notification notification = buildNotification(alarm ? "设备远离或连接已断开" : connectionStatus, "protection", false);
        // The media-playback type is added only while an alarm plays sound, next to the
        // connected-device type.
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | (alarm && phoneSound ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
        // From API 29 the start goes through ForegroundCompat with the service types; earlier
        // versions call startForeground with id 1 and no type.
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundCompat.start(this, notification, type);
        } else {
            startForeground(1, notification);
        }
        foregroundActive = true;
    }

    /**
     * Ends every alarm output: voice playback is released, TTS is only stopped so it can be
     * reused, and the deadline, tick, tone, focus, vibration, wake lock and alert notification all
     * go. alarmLatched stays set, so after a "silence" tap a device still reporting alarm cannot
     * retrigger until evaluateAlarmState or disconnectByUser clears it.
     */
    public final void stopAlarm() {
        voiceAlarmOn = false;
        if (voiceAlarm != null) {
            if (voiceAlarm.player != null) voiceAlarm.player.release();
            voiceAlarm.player = null;
            if (voiceAlarm.tts != null) voiceAlarm.tts.stop();
        }
        alarmUntil = 0;
        handler.removeCallbacks(alarmTickRunnable);
        if (toneGenerator != null) toneGenerator.release();
        toneGenerator = null;
        audioFocused = false;
        getVibrator().cancel();
        if (audioFocusRequest != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocusRequest);
        }
        audioFocusRequest = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        getSystemService(NotificationManager.class).cancel(2);
        if (foregroundActive) showForeground(false);
        publishStatus();
    }

}
