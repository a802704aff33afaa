package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

/**
 * Speaks the alarm: a recorded asset through player, else text-to-speech once the engine is up.
 */
public final class VoiceAnnouncer {
    public final Context context;
    public MediaPlayer player;
    public TextToSpeech tts;
    public boolean ttsReady;
    public final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    public VoiceAnnouncer(Context context) {
        this.context = context;
        // The engine starts at once, since it takes a while to come up before an alarm needs it.
        this.tts = new TextToSpeech(context, status -> ttsReady = status == TextToSpeech.SUCCESS);
        this.tts.setAudioAttributes(audioAttributes);
    }
}
