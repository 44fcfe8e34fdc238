/*
 * Drives the app's screens through their views and checks what they start, stop and store. The
 * screens covered are the intro pager, the AntiTheft hub whose switches mirror and toggle the
 * detection services, and the motion, full-battery and settings screens. BatteryStatusService's
 * reaction to battery broadcasts is checked as well. running() sets what ActivityManager reports,
 * which the switches read when a screen is created, so it must be called before the screen is
 * built. Settings live in device-protected "sharedTrack" preferences, except the intro's
 * "howItWork" flag, which sits in the regular ones. The flash test waits with bounded sleeps on
 * TorchController, which works off the main thread.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.antitheft.TorchController;
import com.alsatra.donttouchmyphone.activities.*;
import com.alsatra.donttouchmyphone.service.*;
import com.zipoapps.ads.AdService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens and BatteryStatusService. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Pops started and stopped service intents in the order they were issued.
     */
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

    private SharedPreferences devicePrefs() {
        return app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
    }

    /** What the system reports as running, which the screens' switches mirror. */
    private void running(Class<?>... services) {
        // Each class becomes a RunningServiceInfo with only its component set, and the whole list
        // replaces whatever was reported before.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> s : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, s);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private void idle() {
        // Runs everything posted to the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introFinishesOnLastPageToAntiTheftOrBackToMain() {
        HowItWorkActivity intro = Robolectric.buildActivity(HowItWorkActivity.class).setup().get();
        TextView finish = intro.findViewById(R.id.how_anti_button);
        ViewPager pager = intro.findViewById(R.id.pager);
        // Five pages, indexed 0 to 4: the finish button is hidden on page 3 and shown only on the
        // last page.
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertFalse(finish.isShown());
        pager.setCurrentItem(4);
        assertTrue(finish.isShown());
        finish.performClick();
        // Finishing on the first-run path stores howItWork, marks AdService.introComplete, opens
        // AntiTheft and closes the intro.
        assertTrue(app.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE).getBoolean("howItWork", false));
        assertTrue(AdService.introComplete);
        assertEquals(AntiTheft.class.getName(), started(shadowOf(intro).getNextStartedActivity()));
        assertTrue(intro.isFinishing());

        Intent fromMain = new Intent(app, HowItWorkActivity.class).putExtra("from_main_activity", true);
        HowItWorkActivity again = Robolectric.buildActivity(HowItWorkActivity.class, fromMain).setup().get();
        // Opened from the main screen, the intro leaves its ad container empty.
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.ad_container)).getChildCount());
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(4);
        again.findViewById(R.id.how_anti_button).performClick();
        // Finishing from the main screen just closes the intro, with nothing started.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void protectionSwitchesMirrorStartAndStopServices() {
        // ChargeService is reported as running and PocketService is not, so the charger switch
        // starts checked and the pocket switch unchecked.
        running(ChargeService.class);
        AntiTheft screen = Robolectric.buildActivity(AntiTheft.class).setup().get();
        TextView pocket = screen.findViewById(R.id.switch_pocket), charger = screen.findViewById(R.id.switch_charger);
        assertFalse(((Checkable) pocket).isChecked());
        assertTrue(((Checkable) charger).isChecked());
        // A click toggles the switch: the unchecked pocket switch starts its service, and the
        // checked charger switch stops its own.
        pocket.performClick();
        assertEquals(PocketService.class.getName(), started(shadowApp.getNextStartedService()));
        charger.performClick();
        assertEquals(ChargeService.class.getName(), started(shadowApp.getNextStoppedService()));

        // Parallel arrays, so button i must open screen i.
        int[] buttons = {R.id.button_motion, R.id.button_full_battery, R.id.button_intruder, R.id.button_settings};
        Class<?>[] screens = {MotionActivity.class, FullBatteryActivity.class, IntruderActivity.class, AntiTheftSettings.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(shadowOf(screen).getNextStartedActivity()));
        }
    }

    @Test
    public void motionAutoSwitchKeepsServiceOnAndDelayIsAtLeastOneSecond() {
        // With auto on and SensorService reported as running, turning the motion switch off is
        // refused: the switch stays checked, a keep-running toast shows and no stop is issued.
        devicePrefs().edit().putBoolean("switchAutoMotion", true).commit();
        running(SensorService.class);
        MotionActivity screen = Robolectric.buildActivity(MotionActivity.class).setup().get();
        TextView motion = screen.findViewById(R.id.switch_motion);
        motion.performClick();
        assertTrue(((Checkable) motion).isChecked());
        assertEquals(app.getString(R.string.keep_running), ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStoppedService());

        ((SeekBar) screen.findViewById(R.id.motion_delay_seekbar)).setProgress(0);
        // A seek bar at 0 stores a delay of 1 second, not 0; the 30 is only the read default.
        assertEquals(1L, devicePrefs().getLong("motionDelaySec", 30));
    }

    @Test
    public void fullBatterySwitchStartsServiceThatSoundsSirenOnceWhenFullAndPlugged() {
        FullBatteryActivity screen = Robolectric.buildActivity(FullBatteryActivity.class).setup().get();
        screen.findViewById(R.id.switchService).performClick();
        // The started intent is reused to build the service, so the service sees whatever the
        // screen put in it.
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(BatteryStatusService.class.getName(), started(intent));

        // The siren resource URI gets a 60-second MediaInfo, so the shadow player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] siren = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> siren[0] = shadow);
        BatteryStatusService service = Robolectric.buildService(BatteryStatusService.class, intent).create().startCommand(0, 1).get();
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is zeroed first, so the later check at maximum proves the service raised it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // At 99 of 100 while plugged nothing plays; at 100 the siren starts.
        battery(99, 1);
        assertFalse(siren[0].isReallyPlaying());
        battery(100, 1);
        assertTrue(siren[0].isReallyPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A second full-and-plugged broadcast leaves the volume at 0, so the siren is not set off
        // again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        battery(100, 1);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void battery(int level, int plugged) {
        // The broadcast is sticky, so receivers registered later also get it. A scale of 100 makes
        // level a percentage, and the looper is idled so the service's receiver runs before the
        // caller asserts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    @Test
    public void settingsStoreSwitchesOpenPatternSetupAndFlashRunEndsInStopCallback() throws Exception {
        AntiTheftSettings screen = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();
        // Each click flips a stored setting: sound effect from true to false, and hide pattern
        // from false to true.
        screen.findViewById(R.id.switch_sound_effect).performClick();
        screen.findViewById(R.id.switch_hide_pattern).performClick();
        assertFalse(devicePrefs().getBoolean("switchSoundEffect", true));
        assertTrue(devicePrefs().getBoolean("checkHidePattern", false));
        screen.findViewById(R.id.button_set_pattern).performClick();
        // The set-pattern button opens pattern setup with the checkPattern extra.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasExtra("checkPattern"));

        CameraManager cameras = (CameraManager) screen.getSystemService(Context.CAMERA_SERVICE);
        // A camera "0" with default characteristics gives the torch something to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        TextView flash = screen.findViewById(R.id.switch_flash);
        TorchController torch = TorchController.getInstance();
        flash.performClick();
        // Waits up to five seconds for the torch to report running, then 300 ms more so the run is
        // under way before it is turned off.
        for (int i = 0; i < 500 && !torch.running; i++) Thread.sleep(10);
        Thread.sleep(300);
        flash.performClick();
        for (int i = 0; i < 500 && torch.running; i++) Thread.sleep(10);
        Thread.sleep(100);
        idle();
        // After the second click the run ends: the running flag, the torch mode and the switch are
        // all off, and no error toast was shown.
        assertFalse(torch.running || shadowOf(cameras).getTorchMode("0") || ((Checkable) flash).isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the camera gone, the next run fails; each poll idles the looper so the main-thread
        // callback can uncheck the switch and show torch.errorMessage.
        shadowOf(cameras).removeCamera("0");
        flash.performClick();
        for (int i = 0; i < 500 && ((Checkable) flash).isChecked(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(((Checkable) flash).isChecked());
        assertEquals(torch.errorMessage, ShadowToast.getTextOfLatestToast());
    }
}
