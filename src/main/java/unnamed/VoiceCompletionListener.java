package unnamed;

import android.media.MediaPlayer;

/**
 * A finished recording frees its player, so the alarm tick beeps again.
 */
public final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoiceAnnouncer announcer;

    public VoiceCompletionListener(VoiceAnnouncer announcer) {
        this.announcer = announcer;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        player.release();
        if (announcer.player == player) announcer.player = null;
    }
}
