/*
 * A completion callback whose behaviour, and the type of its payload, follow from kind. Kind 0
 * watches a write result for a Command and fails that command only while it is still the service's
 * current one. Kind 1 wraps another callback: on failure it passes the message on, and on success
 * it hands that callback to the service's user disconnect. Any other kind parses a JSON status
 * read, replaces the service state with it, and reports true or false to a ReadCallback.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import xyz.veltalio.veltalio.ProtectionService;

public final class ProtectionCallback implements CommandCallback {
    public final int kind;
    public final ProtectionService service;
    public final Object payload;

    /**
     * This constructor always uses kind 1, so the payload must be a CommandCallback.
     */
    public ProtectionCallback(CommandCallback callback, ProtectionService protectionService) {
        this.kind = 1;
        this.payload = callback;
        this.service = protectionService;
    }

    public ProtectionCallback(ProtectionService protectionService, Object obj, int i) {
        this.kind = i;
        this.service = protectionService;
        this.payload = obj;
    }

    @Override // unnamed.CommandCallback
    public final Object complete(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                {
                    Boolean success = (Boolean) obj;
                    Command final_command = (Command) payload;
                    if (!success) {
                        Command current_command = service.currentCommand;
                        // Identity check, so a late write failure cannot finish a newer command
                        // that has replaced this one.
                        if (current_command == final_command) {
                            service.finishCommand("写入失败", false);
                        }
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Boolean success = (Boolean) obj;
                    String msg = (String) obj2;
                    CommandCallback cont = (CommandCallback) payload;
                    msg.getClass();
                    if (!success) {
                        cont.complete(Boolean.FALSE, msg);
                    } else {
                        ProtectionService.disconnectByUser(cont, service);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    Boolean success = (Boolean) obj;
                    byte[] raw = (byte[]) obj2;
                    ReadCallback cb = (ReadCallback) payload;
                    if (!success || raw == null) {
                        cb.complete(Boolean.FALSE);
                    } else {
                        try {
                            String str = new String(raw, StandardCharsets.UTF_8);
                            JSONObject json = new JSONObject(str);
                            // optInt gives 0 when "pv" is missing or not numeric, so only protocol
                            // version 1 is accepted, and anything else ends in the catch below.
                            if (json.optInt("pv") != 1) {
                                throw new IllegalStateException("固件协议不兼容");
                            }
                            Iterator keys = json.keys();
                            Map dest = new LinkedHashMap();
                            while (keys.hasNext()) {
                                Object k = keys.next();
                                Object value = json.get((String) k);
                                // JSON nulls are stored as plain nulls
                                dest.put(k, (Objects.equals(value, JSONObject.NULL) ? null : value));
                            }
                            // The whole state map is replaced with a fresh LinkedHashMap in the
                            // JSON's key order, not merged into the old one.
                            service.state = new LinkedHashMap(dest);
                            service.evaluateAlarmState();
                            service.publishStatus();
                            cb.complete(Boolean.TRUE);
                        } catch (Exception error) {
                            String message = error.getMessage();
                            // An exception with no message falls back to a generic parse-failure
                            // text.
                            service.result = message == null ? "状态解析失败" : message;
                            service.publishStatus();
                            cb.complete(Boolean.FALSE);
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
