/*
 * Covers the detection services (charger, headset, pocket via proximity and motion via
 * accelerometer) from their triggers up to the start of AlarmService, along with their foreground
 * notification, widget icons and restarts on destroy. Every MediaPlayer the services create is
 * collected in sirens, so tests can count what is playing and check for released players. Sensors
 * are shadow sensors with a maximum range of 5 that receive events through the SensorManager
 * shadow. Time moves forward by idling the main looper for set durations, so timers fire at known
 * points. nextService pops one queued start per call, so each assertion consumes exactly one
 * intent.
 */
package com.alsatra.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.alsatra.donttouchmyphone.activities.MainActivity;
import com.alsatra.donttouchmyphone.service.AlarmService;
import com.alsatra.donttouchmyphone.service.ChargeService;
import com.alsatra.donttouchmyphone.service.HeadsetService;
import com.alsatra.donttouchmyphone.service.PocketService;
import com.alsatra.donttouchmyphone.service.SensorService;
import com.alsatra.donttouchmyphone.utils.NewAppWidget;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The detection services up to the start of AlarmService, with their notifications, widget icons
 * and restarts. AlarmService is not running when the services look for it, so the empty list of
 * running services that Robolectric reports is what the app would see.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> sirens = new ArrayList<>();

    @Before
    public void collectSirens() {
        // Any source gets a ten-minute MediaInfo, so siren players can prepare and keep playing
        // across the idled time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sirens.add(player));
    }

    private long playing() {
        // Counts the collected players that are playing at the moment of the call.
        return sirens.stream().filter(MediaPlayer::isPlaying).count();
    }

    /** Adds to Robolectric's widget host the partial update a launcher merges into the widget. */
    @Implements(AppWidgetManager.class)
    public static class PartialWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            // Routes partial updates to the shadow's updateAppWidget, so the host records the
            // views each service sends.
            updateAppWidget(ids, views);
        }
    }

    private <T extends Service> ServiceController<T> start(Class<T> service) {
        // Creates the service and sends one start with startId 1; tests chain a second
        // startCommand to repeat the start on the same instance.
        return Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
    }

    private String nextService() {
        Intent next = shadowOf(app).getNextStartedService();
        // Returns null when no service start is queued.
        return next == null ? null : next.getComponent().getClassName();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling lets registered receivers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // The tests treat a reading of 0 as covered and 5, the full range, as uncovered.
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float... values) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private int icon(ShadowAppWidgetManager host, int widget, int id) {
        // Reads the resource id that the drawable in the widget's ImageView was created from.
        return shadowOf(((ImageView) host.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = PartialWidgetHost.class)
    public void chargerUnplugAfterAPlugStartsTheAlarmAndTheWidgetShowsTheCharger() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int widget = host.createWidget(NewAppWidget.class, R.layout.new_app_widget);
        ServiceController<ChargeService> charger = start(ChargeService.class).startCommand(0, 2);
        // A second start leaves no receiver or siren of the first.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).size());
        // The first player has reached END, so the second start released the first siren.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirens.get(0)).getState());
        start(HeadsetService.class); // its icon must not reset the charger's
        assertEquals(R.drawable.charger_on, icon(host, widget, R.id.widget_charger));
        assertEquals(R.drawable.headset_on, icon(host, widget, R.id.widget_headset));

        // An unplug before any plug is ignored; only a plug followed by an unplug starts the
        // alarm.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(nextService());
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(AlarmService.class.getName(), nextService());

        // Destroying the charger service turns only its own icon off and leaves the headset icon
        // on.
        charger.destroy();
        assertEquals(R.drawable.charger_off, icon(host, widget, R.id.widget_charger));
        assertEquals(R.drawable.headset_on, icon(host, widget, R.id.widget_headset));
    }

    @Test
    public void headsetUnplugAfterAPlugStartsTheAlarmAndNoHeadsetToasts() {
        // With no headset in, the system's sticky plug state reaches the receiver at registration.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // The service is started twice, and the sticky state 0 gives the not-plugged toast without
        // starting the alarm.
        start(HeadsetService.class).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.headset_not_plugged), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        // The toast count is saved so the later check can prove that no extra receiver toasted
        // again.
        int toasts = ShadowToast.shownToastCount();

        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(AlarmService.class.getName(), nextService());
        assertEquals(toasts, ShadowToast.shownToastCount()); // no receiver left from the first start
    }

    @Test
    public void pocketCoveredForTheTimerThenUncoveredStartsTheAlarm() {
        Sensor proximity = sensor(Sensor.TYPE_PROXIMITY);
        start(PocketService.class);
        // Each pass covers the sensor for 0.5 s and then uncovers it for 1.5 s; covers this short
        // neither sound the siren nor start the alarm.
        for (int pass = 0; pass < 2; pass++) { // a hand passing over the sensor, twice
            sense(proximity, 0f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sense(proximity, 5f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertEquals(0, playing());
        assertNull(nextService());

        sense(proximity, 0f);
        // A 1.4-second cover starts nothing while it lasts, unlike the 0.5-second ones it arms the
        // service, and the uncover then starts the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(nextService());
        sense(proximity, 5f);
        assertEquals(AlarmService.class.getName(), nextService());
    }

    @Test
    public void motionLyingFlatPastTheDelayArmsAndAMoveBeforeStartsTheDelayOver() {
        // Auto motion is on with a 2-second delay.
        app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0).edit()
                .putBoolean("switchAutoMotion", true).putLong("motionDelaySec", 2).commit();
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        start(SensorService.class);
        // Flat for 1 s, then tilted before the 2 s have passed, which starts the delay over; the
        // phone is then not flat for the next 2 s, so the tilt that follows finds the service
        // unarmed.
        sense(accelerometer, 0f, 0f, 9.81f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sense(accelerometer, 5f, 0f, 9.81f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sense(accelerometer, 5f, 0f, 9.81f);
        assertNull(nextService());

        // Lying flat for the full 2-second delay arms the service, and the next tilt starts the
        // alarm.
        sense(accelerometer, 0f, 0f, 9.81f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sense(accelerometer, 5f, 0f, 9.81f);
        assertEquals(AlarmService.class.getName(), nextService());
    }

    @Test
    public void motionWithoutAutoArmsOnceSilentlyWhenSoundIsOff() {
        app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0).edit()
                .putBoolean("switchSoundEffect", false).commit();
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        start(SensorService.class);
        // With auto off and sound off, two flat samples 0.5 s apart followed by 0.8 s arm the
        // service without a siren, and the tilt then starts the alarm.
        sense(accelerometer, 0f, 0f, 9.81f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sense(accelerometer, 0f, 0f, 9.81f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(0, playing());
        sense(accelerometer, 5f, 0f, 9.81f);
        assertEquals(AlarmService.class.getName(), nextService());

        // The second flat sample's arming must not outlive the alarm it led to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second tilt a second after the alarm start queues no further start.
        sense(accelerometer, 5f, 0f, 9.81f);
        assertNull(nextService());
    }

    @Test
    public void notificationTapOpensMainActivity() throws Exception {
        // The foreground notification's contentIntent is sent directly, and idling delivers the
        // activity start.
        shadowOf(start(ChargeService.class).get()).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyingADetectionServiceStartsExactlyTheServicesWhoseAutoSwitchIsOn() {
        app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0).edit()
                .putBoolean("switchAutoPocket", true).putBoolean("switchAutoMotion", true)
                .putBoolean("switchAutoCharger", false).commit();
        // Destroying any detection service restarts each service whose auto switch is on, pocket
        // first and then motion, and nothing for the charger, whose switch is off.
        start(HeadsetService.class).destroy();
        assertEquals(PocketService.class.getName(), nextService());
        assertEquals(SensorService.class.getName(), nextService());
        assertNull(nextService());
    }
}
