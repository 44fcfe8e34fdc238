/*
 * Runs the alarm as a foreground service: every start records alarmActive as true, makes sure one
 * siren player is playing and brings up PatternLock. onDestroy stops the siren and, while the
 * stored flag is still true, starts the service again, so clearing alarmActive before stopping it
 * is what ends the alarm.
 */
package com.alsatra.donttouchmyphone.service;

import app.antitheft.AlarmPlayer;
import app.antitheft.NotificationHelper;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.activities.AntiTheft;
import com.alsatra.donttouchmyphone.activities.PatternLock;

/**
 * The alarm, foreground id 3. It sounds the siren at full volume and opens the pattern lock; it
 * keeps coming back until PatternLock clears "alarmActive" and stops it.
 */
public class AlarmService extends Service {

    private AlarmPlayer soundPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int currentSdk = Build.VERSION.SDK_INT;
        // Below API 26 no notification is posted; from API 26 the restart through
        // startForegroundService in onDestroy relies on this startForeground call being made
        // promptly.
        if (currentSdk >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationHelper(this).buildNotification(getString(R.string.app_name), getString(R.string.alarm_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the foreground type is passed explicitly and must match a type
                // declared for this service.
                startForeground(3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(3, notification);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        AntiTheft.setAlarmActive(this, true);
        // Later starts reuse the existing player, so a repeated start does not layer a second
        // siren.
        if (soundPlayer == null) {
            soundPlayer = new AlarmPlayer();
            soundPlayer.init(this, R.raw.siren);
            soundPlayer.playAtMaxVolume();
        }
        // Without the "checkPattern" extra PatternLock asks for the saved pattern.
        startActivity(new Intent(getApplicationContext(), PatternLock.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // START_STICKY asks the system to recreate the service if it kills the process.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // soundPlayer is null when the service is destroyed before any start command; the catch
        // absorbs that case.
        try {
            soundPlayer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stopped by anything but the pattern lock, the alarm starts again.
        Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
        if (deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE).getBoolean("alarmActive", false)) {
            Intent restart = new Intent(getApplicationContext(), AlarmService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restart);
            } else {
                startService(restart);
            }
        }
        super.onDestroy();
    }
}
