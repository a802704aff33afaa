/*
 * Drives the phone alarm through the simulated tag and service: armed-tag alarm reports, lost
 * links and their grace period, the notification's stop action and a user disconnect. It also
 * covers changes of sound, vibration, voice and language. The helpers read notification 2, which
 * these tests treat as the alarm, along with its title and the vibrator's state. settings writes
 * the four preference keys with commit, then has the service reload them.
 */
package xyz.veltalio.veltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.StubCallback;

/** The phone alarm, from the tag's alarm or a lost link. */
public class AlarmTest extends TagTestBase {
    /**
     * Returns null once the notification under this id has been cancelled.
     */
    Notification notification(int id) {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    boolean vibrating() {
        return shadowOf(service.getVibrator()).isVibrating();
    }

    void settings(boolean sound, boolean vibration, boolean voice, String language) {
        service.getPrefs().edit().putBoolean("phoneSound", sound).putBoolean("phoneVibration", vibration)
                .putBoolean("voiceAlarm", voice).putString("language", language).commit();
        service.reloadSettings();
        idle(10);
    }

    @Test
    public void anArmedTagsAlarmRaisesThePhoneAlarmOnce() {
        start();
        tag.changeState(3);
        idle(10);
        Notification alert = notification(2);
        assertEquals("alerts", alert.getChannelId());
        assertEquals("Tag too far away", title(alert));
        assertEquals("Stop alarm", alert.actions[0].title.toString());
        assertTrue(service.alarmLatched);
        assertTrue(service.toneGenerator != null);
        assertTrue(vibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Latched: a second report does not start it again.
        long until = service.alarmUntil;
        // A state 4 report a second later must leave the alarm's end time unchanged.
        idle(1000);
        tag.changeState(4);
        idle(10);
        assertEquals(until, service.alarmUntil);
        // The tag is back: output stops and the latch is released.
        tag.changeState(1);
        idle(10);
        assertNull(notification(2));
        assertFalse(service.alarmLatched);
        assertNull(service.toneGenerator);
        assertFalse(vibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theStopActionSilencesThePhoneAndTheTag() {
        start();
        tag.changeState(3);
        idle(10);
        // The stop action's saved intent is delivered as a start command with flags 0 and start id
        // 2.
        Intent stop = shadowOf(notification(2).actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        idle(10);
        // The tag receives the first framed command, sequence 0001, and suppresses its alarm once.
        // The phone's end time drops to 0.
        assertEquals("@0001 alarm_stop", tag.received.get(0));
        assertEquals(1, tag.suppressed);
        assertNull(notification(2));
        assertEquals(0, service.alarmUntil);
        // Still latched: the tag keeps reporting its (suppressed) alarm.
        assertTrue(service.alarmLatched);
    }

    @Test
    public void aLostArmedTagAlarmsAfterTwoSeconds() {
        start();
        // With the tag out of range the link cannot return, so the alarm appears exactly 2000 ms
        // after the drop: nothing at 1999 ms, the notification at 2000 ms.
        tag.inRange = false;
        tag.dropLink();
        idle(1999);
        assertNull(notification(2));
        idle(1);
        assertEquals("Tag disconnected", title(notification(2)));
        assertTrue(service.alarmOnDisconnect);
        // The tick ends everything 60 s after the start.
        idle(60_000);
        assertNull(notification(2));
        assertFalse(vibrating());
    }

    @Test
    public void everyBriefDropReconnectsBeforeTheAlarm() {
        start();
        // Each drop gets 2500 ms with the tag in range, enough to reconnect within the grace
        // period, so no disconnect line is logged.
        for (int drop = 0; drop < 2; drop++) {
            tag.dropLink();
            idle(2500);
        }
        assertTrue(service.connected);
        assertFalse(service.logs.stream().anyMatch(line -> line.endsWith("设备连接已断开")));
    }

    @Test
    public void aUserDisconnectRaisesNoAlarm() {
        start();
        tag.inRange = false;
        tag.dropLink();
        // A user's disconnect right after the drop must cancel the pending alarm for good.
        ProtectionService.disconnectByUser(new StubCallback(0), service);
        idle(5000);
        assertNull(notification(2));
        assertFalse(service.alarmLatched);
    }

    @Test
    public void voiceSpeaksTheAlarmInTheChosenLanguage() {
        start();
        settings(true, true, true, "zh");
        // The phone's speech engine comes up and speaks Chinese.
        ShadowTextToSpeech speech = shadowOf(service.voiceAlarm.tts);
        // zh-CN is made available before init fires, and init success sets the announcer's ready
        // flag, so the alarm text is spoken in zh-CN.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tag.changeState(3);
        idle(10);
        assertEquals("防丢器距离过远，请检查随身物品", speech.getLastSpokenText());
        assertEquals("zh-CN", speech.getCurrentLanguage().toLanguageTag());
        assertEquals("防丢器距离过远", title(notification(2)));
    }

    @Test
    public void settingsFollowAtOnce() {
        start();
        tag.changeState(3);
        idle(10);
        settings(false, false, false, "system");
        assertNull(service.toneGenerator);
        assertFalse(vibrating());
        settings(true, true, false, "system");
        assertTrue(service.toneGenerator != null);
        assertTrue(vibrating());
    }

    @Test
    public void theForegroundTitleFollowsTheLanguage() {
        // The foreground title follows the language setting. It shows the reconnecting text within
        // 1000 ms of an out-of-range drop.
        start();
        assertEquals("Protection active", title(shadowOf(service).getLastForegroundNotification()));
        settings(true, true, false, "zh");
        assertEquals("防丢保护已开启", title(shadowOf(service).getLastForegroundNotification()));
        tag.inRange = false;
        tag.dropLink();
        idle(1000);
        assertEquals("正在重新连接防丢器", title(shadowOf(service).getLastForegroundNotification()));
    }
}
