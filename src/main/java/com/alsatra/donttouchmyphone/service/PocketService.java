/*
 * Runs as a foreground service that uses the proximity sensor to arm an alarm once the phone has
 * stayed covered, and starts AlarmService when it is uncovered afterwards. onSensorChanged runs a
 * small state machine over covered and alarmPending. A near reading starts a 1400 ms
 * CountDownTimer, and only its onFinish sets alarmPending; the next far reading then clears both
 * flags and launches the alarm. onStartCommand goes foreground, loads preferences, registers the
 * sensor listener and builds the siren and widget. onDestroy reverses that, calls ServiceStarter
 * and broadcasts a restart when "switchAutoPocket" is on.
 */
package com.alsatra.donttouchmyphone.service;

import app.antitheft.AlarmPlayer;
import app.antitheft.NotificationHelper;
import app.antitheft.ServiceStarter;
import app.antitheft.WidgetUpdater;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.alsatra.donttouchmyphone.R;

public class PocketService extends Service implements SensorEventListener {

    /**
     * This is true after a near reading until the reading is uncovered, the timer's onFinish plays
     * the siren, or the alarm launches.
     */
    private boolean covered = false;
    /**
     * Set only by the timer's onFinish. While it is true, onSensorChanged waits only for a far
     * reading.
     */
    private boolean alarmPending = false;
    /**
     * Holds the pending cover timer; at most one is live, because starting a new one cancels the
     * old.
     */
    private CountDownTimer coverCheck;
    private NotificationHelper notificationBuilder;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private AlarmPlayer soundPlayer;
    private WidgetUpdater widgetUpdater;
    SharedPreferences preferences;
    private void startDelayedSoundCheck() {
        // Runs 1400 ms in total; the 1000 ms ticks do nothing. A cover check still pending is
        // replaced, so only the latest one can arm the alarm.
        if (coverCheck != null) {
            coverCheck.cancel();
        }
        // Example: covered at t=0, onFinish at 1400 ms sets alarmPending and plays the siren if
        // still covered. Uncovering at 2000 ms then starts AlarmService. onFinish arms the alarm
        // even when the sound is off or an alarm is running.
        coverCheck = new CountDownTimer(1400, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                alarmPending = true;
                // switchSoundEffect defaults to true, so an unset preference still lets the siren
                // play.
                if(preferences.getBoolean("switchSoundEffect", true)) {
                    if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                        if (covered) {
                            soundPlayer.playAtMaxVolume();
                            covered = false;
                        }
                    }
                }
            }
        }.start();
    }

    private boolean isServiceRunning(Class<?> serviceClass, Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts the restart action only when "switchAutoPocket" is true (default false). Errors
     * are printed and swallowed.
     */
    private void restoreAutoPocket() {
        try {
            Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
            SharedPreferences preferences = deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE);
            if (preferences.getBoolean("switchAutoPocket", false)) {
                sendBroadcast(new Intent("com.example.antitheft.RestartPocket"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            widgetUpdater.setImageResource(R.id.widget_pocket,R.drawable.pocket_off);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            ServiceStarter starter = new ServiceStarter();
            starter.startEnabledServices(getApplicationContext());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        restoreAutoPocket();
        try {
            // Unregistering stops further sensor callbacks, and nulling the manager prevents a
            // second unregister.
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
            soundPlayer.stop();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading at or above the sensor's maximum range counts as far; anything below it counts
        // as near.
        float threshold = proximitySensor.getMaximumRange();
        // Once the alarm is armed, near readings are ignored and only a far reading can launch the
        // alarm.
        if (alarmPending) {
            if (threshold <= event.values[0]) {
                alarmPending = false;
                covered = false;
                if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Unlike the charger and headset services, this intent carries no action.
                        startForegroundService(new Intent(getApplicationContext(), AlarmService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), AlarmService.class));
                    }
                }
            }
        } else {
            if (event.values[0] < threshold) {
                covered = true;
                if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                    // Each near reading taken before the alarm is armed starts the timer over.
                    startDelayedSoundCheck();
                }
            } else if (coverCheck != null) {
                // Uncovered before the timer ran out, e.g. a hand passing over: nothing is armed.
                covered = false;
                coverCheck.cancel();
            }
        }


    }

    /**
     * Unlike the other services, this one goes foreground here rather than in onCreate, using
     * notification id 4.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk>=Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationHelper(this);
            Notification notification = notificationBuilder.buildNotification(getString(R.string.app_name), getString(R.string.pocket_protection_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(4, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
            startForeground(4, notification);
        }
        // Preferences come from device-protected storage on N and later, and are loaded before the
        // listener is registered because the timer's onFinish reads them.
        preferences = currentSdk >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE) : getSharedPreferences("sharedTrack", MODE_PRIVATE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getSystemService can return null, in which case no sensor events arrive and nothing can
        // be armed.
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A repeated start replaces the siren, so the previous one is released.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        soundPlayer = new AlarmPlayer();
        soundPlayer.init(this, R.raw.siren);

        widgetUpdater = new WidgetUpdater();
        widgetUpdater.init(this);
        widgetUpdater.setImageResource(R.id.widget_pocket,R.drawable.pocket_on);
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

}
