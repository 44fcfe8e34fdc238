/*
 * Runs as a foreground service that reads the accelerometer, arms a motion alarm while the phone
 * lies flat, and starts AlarmService once the phone moves after arming. onSensorChanged computes
 * the change in acceleration magnitude, smooths it into filteredMotion, and sets motionState to 1
 * when the phone is flat. It then schedules an arming runnable: after motionDelaySec through
 * handler when "switchAutoMotion" is on, otherwise after 1300 ms through mainHandler. Arming sets
 * alarmTriggered and can play the siren; the next motion above the thresholds launches
 * AlarmService and clears the flags and pending posts. onStartCommand sets all of this up and
 * onDestroy tears it down.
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
import android.os.Handler;
import android.os.IBinder;

import com.alsatra.donttouchmyphone.R;

public class SensorService extends Service implements SensorEventListener {


    SensorManager sensorManager;
    private long motionDelaySec = 2L;
    /**
     * Set to 1 by a flat, unarmed reading. It goes back to 0 when arming, motion or an alarm start
     * consumes it.
     */
    private int motionState = 0;
    /**
     * Holds the magnitudes of the two latest samples. onStartCommand seeds both with standard
     * gravity, so a resting first sample yields a change near zero.
     */
    private float previousMagnitude;
    /**
     * A decaying sum of magnitude changes, compared against 0.4 as the motion threshold.
     */
    private float filteredMotion;
    private float lastMagnitude;
    /**
     * This is true once an arming runnable has run. After that, flat readings schedule nothing and
     * motion launches the alarm.
     */
    private boolean alarmTriggered = false;


    private CountDownTimer countdownTimer;
    private Handler handler;
    private Runnable delayedCheckRunnable;
    private NotificationHelper notificationBuilder;
    private AlarmPlayer soundPlayer;
    private WidgetUpdater widgetUpdater;
    private SharedPreferences preferences;
    /**
     * Created when the service is constructed on the main thread, so its posts run on the same
     * thread as the sensor callbacks.
     */
    private Handler mainHandler = new Handler();


    private boolean isServiceRunning(Class<?> serviceClass, Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void restoreAutoMotion() {
        try {
            Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
            SharedPreferences preferences = deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE);
            if (preferences.getBoolean("switchAutoMotion", false)) {
                sendBroadcast(new Intent("com.example.antitheft.RestartMotion"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to mainHandler with a new runnable each time. removeCallbacks(delayedCheckRunnable)
     * does not cancel these posts; the alarm start and onDestroy remove them all.
     */
    private void scheduleSoundCheck(long delayMs) {
        // Example: lying flat at SENSOR_DELAY_NORMAL, roughly 200 ms per event, posts about six
        // runnables before the first fires at 1300 ms. The first plays the siren and resets
        // motionState. The rest only set alarmTriggered again, because no flat reading sets
        // motionState while armed.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alarmTriggered = true;
                if (motionState == 1) {
                    if (preferences.getBoolean("switchSoundEffect", true)) {
                        soundPlayer.playAtMaxVolume();
                    }
                    motionState = 0; // Reset after alarm
                }
            }
        }, delayMs);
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
        // Created here because onStartCommand reads it to build the foreground notification.
        notificationBuilder = new NotificationHelper(this);
    }

    @Override
    public void onDestroy() {
        try {
            // A null widgetUpdater or soundPlayer (when onStartCommand never ran) is caught, so
            // the remaining steps still run.
            widgetUpdater.setImageResource(R.id.widget_motion,R.drawable.motion_off);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            ServiceStarter starter = new ServiceStarter();
            starter.startEnabledServices(getApplicationContext());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            soundPlayer.stop();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            // Drops every pending 1300 ms post and the delayed arming runnable, so neither can
            // fire after the service is gone.
            mainHandler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(delayedCheckRunnable);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        restoreAutoMotion();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values.clone();
            float xChange = values[0];
            float yChange = values[1];
            float zChange = values[2];
            previousMagnitude = lastMagnitude;
            // Example: a phone resting flat reads about (0, 0, 9.8), giving a magnitude near 9.8
            // and a change near zero against the gravity seed.
            lastMagnitude = (float) Math.sqrt(xChange * xChange + yChange * yChange + zChange * zChange);
            // Example: a jump from 9.8 to 10.8 adds 1.0 and passes 0.4 at once. With no further
            // change, it decays 1.0, 0.9, 0.81 and stays above 0.4 for eight more samples.
            float magnitudeChange = lastMagnitude - previousMagnitude;
            // Simple low-pass filter for motion detection
            filteredMotion = filteredMotion * 0.9f + magnitudeChange;
            // Device is lying flat
            if (xChange > -1.0f && xChange < 1.0f && yChange > -1.0f && yChange < 1.0f) {
                // The phone counts as flat when x and y are both within ±1 m/s², meaning gravity
                // lies almost entirely on z. It arms only while unarmed and with no alarm running.
                if (!alarmTriggered && !isServiceRunning(AlarmService.class, getApplicationContext())) {
                    motionState = 1;
                    // With a delay of 30 (the default), the arming post is 30000 ms. Each flat
                    // sample posts the same runnable again, and removeCallbacks removes every
                    // pending copy at once.
                    if (preferences.getBoolean("switchAutoMotion", false)) {
                        // Arm only after the configured delay
                        handler.postDelayed(delayedCheckRunnable, preferences.getLong("motionDelaySec",30) * 1000L);
                    } else {
                        scheduleSoundCheck(1300L);
                    }
                }
            }

            // In the delayed mode, any motion before arming cancels the pending arm and resets
            // motionState, so the phone must stay still for the whole delay. The 1300 ms posts are
            // not cancelled here.
            if ((filteredMotion > 0.4f || xChange < -3.0f || xChange > 3.0f || yChange < -3.0f || yChange > 3.0f) && !alarmTriggered && preferences.getBoolean("switchAutoMotion", false)) {
                handler.removeCallbacks(delayedCheckRunnable);
                motionState = 0;
            }

            // Once armed, the same thresholds (filteredMotion above 0.4, or x or y beyond ±3)
            // start the alarm. Clearing both handlers stops leftover posts from re-arming.
            if (alarmTriggered && (filteredMotion > 0.4f || xChange < -3.0f || xChange > 3.0f || yChange < -3.0f || yChange > 3.0f) && !isServiceRunning(AlarmService.class, getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), AlarmService.class));
                } else {
                    startService(new Intent(getApplicationContext(), AlarmService.class));
                }
                motionState = 0;
                alarmTriggered = false;
                handler.removeCallbacks(delayedCheckRunnable);
                mainHandler.removeCallbacksAndMessages(null);

            }


        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        int currentSdk = Build.VERSION.SDK_INT;
        preferences = currentSdk >= Build.VERSION_CODES.N  ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE) : getSharedPreferences("sharedTrack", MODE_PRIVATE);
        motionDelaySec = preferences.getLong("motionDelaySec", 30L);


        if(currentSdk>=Build.VERSION_CODES.O){
            // notificationBuilder comes from onCreate. Notification id 5 keeps this notification
            // separate from the other services' notifications.
            Notification notification = notificationBuilder.buildNotification(getString(R.string.app_name), getString(R.string.motion_protection_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(5, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(5, notification);
            }
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        filteredMotion = 0;
        // Seeding with standard gravity keeps the first samples from showing a large jump from
        // zero.
        lastMagnitude = SensorManager.GRAVITY_EARTH;
        previousMagnitude = SensorManager.GRAVITY_EARTH;

        // A repeated start replaces the siren and the handler, so the previous ones are released.
        if (soundPlayer != null) {
            soundPlayer.stop();
            // handler is non-null here, because soundPlayer and handler are both set by an earlier
            // start.
            handler.removeCallbacks(delayedCheckRunnable);
        }
        soundPlayer = new AlarmPlayer();
        soundPlayer.init(this, R.raw.siren);

        widgetUpdater = new WidgetUpdater();
        widgetUpdater.init(this);
        widgetUpdater.setImageResource(R.id.widget_motion,R.drawable.motion_on);




        // Created on the main thread inside onStartCommand, so delayedCheckRunnable runs on the
        // same thread as onSensorChanged and the two never touch the shared fields concurrently.
        handler = new Handler();
        // Like scheduleSoundCheck, this respects switchSoundEffect, but it arms alarmTriggered
        // either way.
        delayedCheckRunnable = new Runnable() {
            @Override
            public void run() {
                alarmTriggered = true;
                if (motionState == 1) {
                    if(preferences.getBoolean("switchSoundEffect", true)) {
                        soundPlayer.playAtMaxVolume();
                    }
                    motionState = 0; // Reset after alarm
                }
            }
        };

        // Example: a delay of 30 gives 30 × 1000 + 100 = 30100 ms in total. Unlike the runnables,
        // its onFinish plays the siren without checking switchSoundEffect.
        countdownTimer = new CountDownTimer(preferences.getLong("motionDelaySec",30L)*1000L+100L, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                alarmTriggered = true;
                if (motionState == 1) {
                    soundPlayer.playAtMaxVolume();
                    motionState = 0; // Reset after alarm
                }
            }
        };


        return START_STICKY;
    }
}
