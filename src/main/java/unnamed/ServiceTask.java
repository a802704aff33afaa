package unnamed;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Kind 0: the read-back after an OK acknowledgement finishes the command. Kind 1: the first
 * status read after connecting; without it the link is useless. Kind 2: an RSSI read is done.
 */
public final class ServiceTask implements ReadCallback, CommandCallback {
    public final int kind;
    public final ProtectionService service;
    public final Object payload;

    public ServiceTask(int kind, ProtectionService service) {
        this(kind, service, null);
    }

    public ServiceTask(int kind, ProtectionService service, Object payload) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final Object complete(Object success) {
        boolean ok = Boolean.TRUE.equals(success);
        if (kind == 0) {
            Command command = (Command) payload;
            // The tag already acknowledged, so a failed read-back only means the new state is unseen.
            if (service.currentCommand == command) {
                service.finishCommand(ok ? (command.save ? "已保存" : "已生效") : "已生效，但状态回读失败", ok);
            }
        } else if (kind == 1 && !ok) {
            service.onConnectionLost("设备状态读取失败");
        } else if (kind == 1) {
            // A usable link restarts the back-off, so a later brief drop is retried after 1 s,
            // before the 2 s lost-link alarm.
            service.reconnectAttempts = 0;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object complete(Object success, Object value) {
        service.publishStatus();
        return Unit.INSTANCE;
    }
}
