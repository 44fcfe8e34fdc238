/*
 * Runs as a foreground service that sounds the siren when a headset is plugged in and starts
 * AlarmService when it is then pulled out. onStartCommand builds the siren, registers
 * HeadsetPlugReceiver and turns the headset widget icon on. The receiver reads the plug state
 * extra and shares the plugged flag and the siren with the service. onDestroy turns the icon off,
 * calls ServiceStarter, broadcasts a restart request when "switchAutoHeadset" is on, and releases
 * the receiver and siren.
 */
package com.alsatra.donttouchmyphone.service;

import app.antitheft.AlarmPlayer;
import app.antitheft.NotificationHelper;
import app.antitheft.ServiceStarter;
import app.antitheft.WidgetUpdater;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.alsatra.donttouchmyphone.R;

public class HeadsetService extends Service {

    /**
     * This is true from a state-1 plug broadcast until the state-0 broadcast that follows it.
     */
    boolean plugged = false;
    /**
     * Holds the last "state" extra, or -1 when the broadcast carries none.
     */
    int plugState;
    IntentFilter intentFilter;
    HeadsetPlugReceiver receiver;

    public AlarmPlayer soundPlayer;

    private WidgetUpdater widgetUpdater;

    /**
     * Matches by class name against the running services ActivityManager reports, so a second
     * alarm is not started while AlarmService runs.
     */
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
     * Broadcasts the restart action only when "switchAutoHeadset" is true (default false), and
     * swallows any error so onDestroy can continue.
     */
    private void restoreAutoHeadset() {
        try {
            Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
            SharedPreferences preferences = deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE);
            if (preferences.getBoolean("switchAutoHeadset", false)) {
                sendBroadcast(new Intent("com.example.antitheft.RestartHeadset"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Uses notification id 2, distinct from the charger service's id 1, so the two notifications
     * do not replace each other. From 34 onward the special-use type is required.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk>=Build.VERSION_CODES.O) {
            NotificationHelper notificationBuilder = new NotificationHelper(this);
            Notification notification = notificationBuilder.buildNotification(getString(R.string.app_name), getString(R.string.headset_protection_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(2, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so a null widgetUpdater or receiver (when
        // onStartCommand never ran) does not skip the later steps.
        try {
            widgetUpdater.setImageResource(R.id.widget_headset,R.drawable.headset_off);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            ServiceStarter starter = new ServiceStarter();
            starter.startEnabledServices(getApplicationContext());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        restoreAutoHeadset();
        try {
            // When no receiver was registered, this call throws and the catch lets the siren still
            // be stopped.
            unregisterReceiver(receiver);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            soundPlayer.stop();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start replaces the siren and the receiver, so the previous ones are released.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        soundPlayer = new AlarmPlayer();
        soundPlayer.init(this, R.raw.siren);

        intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("android.intent.action.ACTION_HEADSET_PLUG");
        receiver = new HeadsetPlugReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Being exported from 33 onward, the receiver can get plug broadcasts from any sender,
            // not only the system.
            registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        widgetUpdater = new WidgetUpdater();
        widgetUpdater.init(this);
        widgetUpdater.setImageResource(R.id.widget_headset,R.drawable.headset_on);

        // If the process is killed, the system recreates the service, with a null intent.
        return START_STICKY;
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        unregisterReceiver(receiver);
        super.unregisterComponentCallbacks(callback);
    }

    /**
     * Example: plugging in (state 1) sets plugged and plays the siren; pulling out (state 0)
     * clears it and starts AlarmService unless one runs. A broadcast with plugged false and a
     * state other than 1 shows the "not plugged" toast. This includes the sticky state-0 broadcast
     * delivered at registration when nothing is plugged in.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                plugState = intent.getIntExtra("state", -1);
                if (plugState == 1) {
                    plugged = true;
                    // Unlike the charger service, this plays regardless of switchSoundEffect and
                    // of a running alarm.
                    soundPlayer.playAtMaxVolume();
                }

                // When plugged was just set by a state-1 broadcast, this branch runs but state 1
                // is not 0, so nothing more happens.
                if (plugged) {
                    if (plugState == 0) {
                        plugged = false;
                        if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                            Intent alarmIntent = new Intent(getApplicationContext(), AlarmService.class).putExtra("service", true);
                            alarmIntent.setAction("charge");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(alarmIntent);
                            } else
                                c.startService(alarmIntent);
                        }
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.headset_not_plugged), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
