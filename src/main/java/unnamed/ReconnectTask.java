package unnamed;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Kind 1 reconnects when no newer attempt took its epoch. Kind 0 runs 2 s after an armed tag
 * dropped: the tag cannot sound its own alarm without the link, so the phone raises it while the
 * link is still down and the user did not disconnect.
 */
public final class ReconnectTask implements Runnable {
    public final int kind;
    public final int epoch;
    public final ProtectionService service;

    public ReconnectTask(int epoch, ProtectionService service) {
        this.kind = 1;
        this.epoch = epoch;
        this.service = service;
    }

    public ReconnectTask(ProtectionService service, int epoch, int kind) {
        this.kind = kind;
        this.epoch = epoch;
        this.service = service;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            if (epoch == service.connectEpoch) service.connect();
        } else if (!service.connected && !service.suppressReconnect) {
            service.triggerAlarm("设备连接已断开");
        }
    }
}
