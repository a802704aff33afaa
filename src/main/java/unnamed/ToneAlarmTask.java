/*
 * Runnable whose kind selects one of two loops repeated on the service's handler. Kind 0 drives
 * the alarm every 500 ms until alarmUntil: it announces once by voice, using a bundled recording
 * or else text-to-speech, and otherwise beeps whenever no voice output is running. When the
 * deadline passes it stops the alarm and does not post itself again. Any other kind polls every
 * second and, once connected with no GATT command queued or running, starts discovery a single
 * time by reading a characteristic and optionally queuing an RSSI request.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import xyz.veltalio.veltalio.ProtectionService;

public final class ToneAlarmTask implements Runnable {
    public final int kind;
    public final ProtectionService service;

    public ToneAlarmTask(int kind, ProtectionService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final long now = SystemClock.elapsedRealtime();
                final Handler handler = service.handler;
                // alarmUntil is compared with elapsedRealtime, so it must be on the same clock;
                // this branch returns without reposting, which ends the loop.
                if (service.alarmUntil <= now) {
                    service.stopAlarm();
                } else {
                    // Without phone sound or audio focus nothing plays, but the 500 ms loop keeps
                    // running until the deadline.
                    if (service.phoneSound && service.audioFocused) {
                        boolean tone = true;
                        // Voice is tried only while voiceAlarmOn and before voiceDeadline;
                        // otherwise the else branch clears voiceAlarmOn, so voice is not tried
                        // again for this alarm.
                        if (service.voiceAlarmOn && now < service.voiceDeadline) {
                            final String language = LocaleTexts.resolveLanguage(service, service.getPrefs().getString("language", "system"));
                            VoiceAnnouncer voiceAlarm = service.voiceAlarm;
                            if (voiceAlarm != null) {
                                final boolean onDisconnect = service.alarmOnDisconnect;
                                // The asset name combines language and scenario, e.g. language en
                                // with alarmOnDisconnect true opens alarm_voice/en_lost.mp3.
                                final String scenario = onDisconnect ? "lost" : "far";
                                try {
                                    final AssetFileDescriptor file = voiceAlarm.context.getAssets()
                                            .openFd("alarm_voice/" + language + "_" + scenario + ".mp3");
                                    try {
                                        MediaPlayer player = new MediaPlayer();
                                        // The player is stored before prepare so the outer catch
                                        // can release it if setup fails.
                                        voiceAlarm.player = player;
                                        player.setAudioAttributes(voiceAlarm.audioAttributes);
                                        player.setDataSource(
                                                file.getFileDescriptor(),
                                                file.getStartOffset(),
                                                file.getLength()
                                        );
                                        player.setOnCompletionListener(new VoiceCompletionListener(voiceAlarm));
                                        player.setOnErrorListener(new VoiceErrorListener(voiceAlarm));
                                        player.prepare();
                                        player.start();
                                    } catch (Throwable error) {
                                        // The asset descriptor is closed before the error reaches
                                        // the outer catch, and a failure while closing is kept as
                                        // a suppressed exception.
                                        try {
                                            throw error;
                                        } finally {
                                            try {
                                                if (file != null) {
                                                    file.close();
                                                }
                                            } catch (Throwable closeError) {
                                                error.addSuppressed(closeError);
                                            }

                                        }
                                    }
                                    // On success the descriptor is closed after playback starts,
                                    // and tone is cleared to mark the announcement as handled.
                                    file.close();
                                    tone = false;
                                } catch (Exception err) {
                                    // The recorded phrase could not be played; fall back to text-to-speech
                                    MediaPlayer player = voiceAlarm.player;
                                    if (player != null) {
                                        player.release();
                                    }
                                    voiceAlarm.player = null;
                                    TextToSpeech speech = voiceAlarm.tts;
                                    // Chinese maps to zh-CN. setLanguage returns a negative code
                                    // for missing or unsupported languages, and only SUCCESS from
                                    // speak counts as handled, so any other outcome leaves tone
                                    // true and falls through to the beep.
                                    if (speech != null && voiceAlarm.ttsReady && speech.setLanguage(Locale.forLanguageTag(language.equals("zh") ? "zh-CN" : language)) >= 0 && speech.speak(
                                            LocaleTexts.alarmText(language, onDisconnect),
                                            TextToSpeech.QUEUE_FLUSH,
                                            null,
                                            "veltalio-" + scenario
                                    ) == TextToSpeech.SUCCESS) {
                                        tone = false;
                                    }
                                }
                                // After a successful announcement, voiceAlarmOn is cleared so the
                                // voice plays once, and this tick skips the beep and resumes in
                                // 500 ms.
                                if (!tone) {
                                    service.voiceAlarmOn = false;
                                    handler.postDelayed(this, 500);
                                    return;
                                }
                            }
                        } else {
                            service.voiceAlarmOn = false;
                        }
                        // Beep only while no voice output is running
                        boolean playing = false;
                        final VoiceAnnouncer voiceAlarm = service.voiceAlarm;
                        if (voiceAlarm != null) {
                            MediaPlayer player1 = voiceAlarm.player;
                            if (player1 != null && player1.isPlaying()) {
                                playing = true;
                            } else {
                                TextToSpeech tts = voiceAlarm.tts;
                                if (tts != null && tts.isSpeaking()) {
                                    playing = true;
                                }
                            }
                        }
                        // TONE_PROP_BEEP runs 180 ms, shorter than the 500 ms period, so beeps are
                        // separated by silence.
                        if (!playing) {
                            final ToneGenerator generator = service.toneGenerator;
                            if (generator != null) {
                                generator.startTone(ToneGenerator.TONE_PROP_BEEP, 180);
                            }
                        }
                    }
                    // Reposting the same instance continues the loop; this interval sets the beep
                    // rate.
                    handler.postDelayed(this, 500);
                }
                return;
            default:
                // Discovery starts only when connected, not yet discovered, and with no GATT
                // command queued or running, so it does not interleave with other operations.
                // discovered is set first so later ticks skip this block.
                if (service.connected && !service.discovered && service.commandQueue.isEmpty() && service.currentCommand == null) {
                    service.discovered = true;
                    service.readCharacteristic(new ServiceTask(1, service));
                    if (service.streamEnabled) {
                        service.enqueueGattOp(new GattRequest("rssi", new RssiRequest(), new ServiceTask(2, service)));
                    }
                }
                // The check repeats every second regardless of outcome, so a connection made later
                // still triggers discovery.
                service.handler.postDelayed(this, 1000);
                return;
        }
    }
}
