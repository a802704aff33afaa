package unnamed;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * Fails a command the tag never acknowledged; a later command or sequence is left alone.
 */
public final class CommandTimeout implements Runnable {
    public final ProtectionService service;
    public final Command command;
    public final int sequence;

    public CommandTimeout(ProtectionService service, Command command, int sequence) {
        this.service = service;
        this.command = command;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        if (service.currentCommand == command && service.writeTracker.sequence == sequence) {
            service.finishCommand("设备无应答", false);
        }
    }
}
