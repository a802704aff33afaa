package unnamed;

import android.media.MediaPlayer;

/**
 * A failed recording frees its player, so the alarm tick beeps again.
 */
public final class VoiceErrorListener implements MediaPlayer.OnErrorListener {
    public final VoiceAnnouncer announcer;

    public VoiceErrorListener(VoiceAnnouncer announcer) {
        this.announcer = announcer;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        player.release();
        if (announcer.player == player) announcer.player = null;
        return true;
    }
}
