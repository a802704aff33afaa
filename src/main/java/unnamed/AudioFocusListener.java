package unnamed;

import android.media.AudioManager;

import xyz.veltalio.veltalio.ProtectionService;

/**
 * The alarm tick beeps only while focus is held; gains are positive, losses negative.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final ProtectionService service;

    public AudioFocusListener(ProtectionService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        service.audioFocused = focusChange > 0;
    }
}
