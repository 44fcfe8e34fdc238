/*
 * Runs as a foreground service that watches the charger and starts AlarmService when power is
 * removed after a connection was seen. onStartCommand loads the "sharedTrack" preferences, builds
 * the siren, registers PowerReceiver for power and battery broadcasts and turns the charger widget
 * icon on. PowerReceiver shares the powerConnected flag, the preferences and the siren with the
 * service: a connect event sets the flag and can play the siren, and a later disconnect clears it
 * and launches the alarm. onDestroy reverses this, calls ServiceStarter, and broadcasts a restart
 * request when the auto-charger switch is on.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.alsatra.donttouchmyphone.R;

public class ChargeService extends Service {


    /**
     * Being an inner, non-static class, it reads and writes the service's fields directly, and it
     * runs on the main thread like the service's lifecycle callbacks.
     */
    public class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {

            String action = intent.getAction();
            // ACTION_BATTERY_CHANGED is also in the filter but matches neither branch, so those
            // broadcasts pass through without effect.
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

                powerConnected = true;
                // On connect, the siren plays only when no alarm is already running and
                // "switchSoundEffect" is true or unset, since it defaults to true.
                if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                    if (preferences.getBoolean("switchSoundEffect", true))
                        soundPlayer.playAtMaxVolume();
                }
            }
            // A disconnect acts only after a connect has set the flag. The flag lives on the
            // service, so it survives the receiver being replaced by a repeated start.
            if (powerConnected) {
                if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                        Intent alarmIntent = new Intent(c.getApplicationContext(), AlarmService.class);
                        alarmIntent.setAction("charge");
                        // From O onward, a start from the background must go through
                        // startForegroundService, and the started service then has to call
                        // startForeground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(alarmIntent);
                        } else {
                            c.startService(alarmIntent);
                        }
                    }
                    // The flag is cleared even when an alarm was already running, so the next
                    // disconnect needs a fresh connect first.
                    powerConnected = false;
                }

            }
        }
    }

    IntentFilter intentFilter;
    PowerReceiver receiver;
    /**
     * This is true between a connect broadcast and the disconnect that follows it.
     */
    private boolean powerConnected = false;
    private AlarmPlayer soundPlayer;
    private WidgetUpdater widgetUpdater;
    private SharedPreferences preferences;

    /**
     * Compares the class name against every service ActivityManager reports. From O onward the
     * list holds only this app's own services, which covers AlarmService. It is used so that a
     * second alarm is not started over a running one.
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
     * Reads the same preferences file as onStartCommand and broadcasts the restart action only
     * when "switchAutoCharger" is true (default false). Any exception is printed and swallowed, so
     * onDestroy still reaches super.onDestroy.
     */
    private void restoreAutoCharger() {
        try {
            // From N onward, device-protected storage can be read before the user unlocks the
            // phone after a boot.
            Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
            preferences = deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE);
            if (preferences.getBoolean("switchAutoCharger", false)) {
                sendBroadcast(new Intent("com.example.antitheft.RestartCharger"));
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
     * The service goes foreground with notification id 1 as soon as it is created, before
     * onStartCommand runs. From 34 onward the special-use type must be passed. Below O it stays an
     * ordinary background service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk>=Build.VERSION_CODES.O) {
            NotificationHelper notificationBuilder = new NotificationHelper(this);
            Notification notification = notificationBuilder.buildNotification(getString(R.string.app_name), getString(R.string.charger_protection_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1, notification);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so one failure does not skip the rest. For example,
        // widgetUpdater is null if onStartCommand never ran.
        try {
            widgetUpdater.setImageResource(R.id.widget_charger,R.drawable.charger_off);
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
            // receiver is null when onStartCommand never ran, so there is nothing to unregister.
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        try {
            soundPlayer.stop();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Runs after the receiver and siren are released, so a restart triggered by the broadcast
        // does not overlap with them.
        restoreAutoCharger();
        super.onDestroy();
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    /**
     * This can run more than once per instance. Each call reloads preferences, rebuilds the siren,
     * receiver and widget, and releases the old ones first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int currentSdk = Build.VERSION.SDK_INT;
        Context deviceContext = currentSdk >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this;
        preferences = deviceContext.getSharedPreferences("sharedTrack", MODE_PRIVATE);

        // A repeated start replaces the siren and the receiver, so the previous ones are released.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        soundPlayer = new AlarmPlayer();
        soundPlayer.init(this, R.raw.siren);

        // BATTERY_CHANGED is sticky, so registering delivers the current battery state at once;
        // onReceive ignores it.
        intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        receiver = new PowerReceiver();
        if (currentSdk >= Build.VERSION_CODES.TIRAMISU) {
            // The power broadcasts come from the system, so they still reach a receiver that is
            // not exported.
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        widgetUpdater = new WidgetUpdater();
        widgetUpdater.init(this);
        widgetUpdater.setImageResource(R.id.widget_charger,R.drawable.charger_on);
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }
}
