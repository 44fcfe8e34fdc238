/*
 * Checks with Robolectric that AlarmService, started the way a detection service starts it, runs
 * in the foreground, records the alarm as active in device-protected preferences, plays a siren at
 * full media volume and opens PatternLock in a new task. The test then destroys the service twice.
 * While the flag is still set, the player must be released and the service must ask for its own
 * restart. Once AntiTheft.setAlarmActive has cleared the flag, no restart must follow. The order
 * matters because the flag is consulted when the service is destroyed.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.alsatra.donttouchmyphone.activities.AntiTheft;
import com.alsatra.donttouchmyphone.activities.PatternLock;
import com.alsatra.donttouchmyphone.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/** The alarm sounds, opens the pattern lock and keeps coming back while "alarmActive" is set. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmSoundsOpensTheLockAndRestartsUntilTheFlagIsCleared() {
        // Every source the service sets gets a MediaInfo, so the shadow player has media data to
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A one-element array lets the listener lambda hand out the player the service creates,
        // since a local captured by a lambda must be effectively final.
        MediaPlayer[] siren = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> siren[0] = player);
        // Started as ChargeService starts it.
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class,
                new Intent(app, AlarmService.class).setAction("charge")).create().startCommand(0, 1);

        ShadowService service = shadowOf(alarm.get());
        assertEquals(3, service.getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.alarm_started),
                service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0).getBoolean("alarmActive", false));
        assertTrue(siren[0].isPlaying());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The service raises the music stream to its maximum, and the shadow AudioManager keeps
        // the value so it can be read back here.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(PatternLock.class.getName(), lock.getComponent().getClassName());
        // With no checkPattern extra, PatternLock opens in check mode rather than pattern setup,
        // as PatternLockTest shows.
        assertFalse(lock.hasExtra("checkPattern"));
        // NEW_TASK is required for an activity started from a service context.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        alarm.destroy();
        // END shows that the player was released on destroy, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(siren[0]).getState());
        // With alarmActive still true, destroying the service queues a fresh start of AlarmService
        // itself.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // PatternLock clears the flag before it stops the alarm.
        alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        AntiTheft.setAlarmActive(app, false);
        alarm.destroy();
        // Null means no restart was queued after the flag was cleared; the earlier restart intent
        // was already taken off the queue.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
