/*
 * One queued command: its text, its save flag, and the callback told of the outcome.
 */
package unnamed;

public final class Command {
    public final String text;
    public final boolean save;
    public final CommandCallback callback;

    public Command(String text, boolean save, CommandCallback callback) {
        this.text = text;
        this.save = save;
        this.callback = callback;
    }
}
