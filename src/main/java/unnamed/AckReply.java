/*
 * Immutable triple of a sequence number, a code string and a success flag.
 */
package unnamed;

public final class AckReply {
    public final int seq;
    public final String code;
    public final boolean ok;

    public AckReply(int seq, String code, boolean ok) {
        this.seq = seq;
        this.code = code;
        this.ok = ok;
    }
}
