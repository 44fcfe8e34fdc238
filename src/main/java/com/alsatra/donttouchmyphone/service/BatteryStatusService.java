/*
 * Watches battery broadcasts while running in the foreground and sounds the siren once per full
 * charge, with alerted as the only state kept between broadcasts. The receiver and the player are
 * set up together on the first start and torn down together in onDestroy, which then calls
 * ServiceStarter.
 */
package com.alsatra.donttouchmyphone.service;

import app.antitheft.AlarmPlayer;
import app.antitheft.NotificationHelper;
import app.antitheft.ServiceStarter;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import com.alsatra.donttouchmyphone.R;

/**
 * Full-battery alarm, foreground id 6. The siren sounds once when the battery reaches full while
 * plugged in; unplugging lets the next full charge sound it again.
 */
public class BatteryStatusService extends Service {

    private AlarmPlayer soundPlayer;
    private boolean alerted = false;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing level reads as -1, which never reaches a positive scale; a missing plug
            // value reads as unplugged.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            // E.g. plugged in at 80 of 100 nothing happens; at 100 of 100 the siren sounds and
            // alerted is set; later 100 readings are ignored until an unplugged reading clears the
            // flag.
            if (!plugged) {
                alerted = false;
            } else if (!alerted && scale > 0 && level >= scale) {
                alerted = true;
                soundPlayer.playAtMaxVolume();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int currentSdk = Build.VERSION.SDK_INT;
        if (currentSdk >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationHelper(this).buildNotification(getString(R.string.app_name), getString(R.string.battery_protection_started));
            if (currentSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(6, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(6, notification);
            }
        }
        // The receiver is registered after the player exists, so onReceive always has a player,
        // and only once, because soundPlayer stays non-null after the first start.
        if (soundPlayer == null) {
            soundPlayer = new AlarmPlayer();
            soundPlayer.init(this, R.raw.siren);
            // ACTION_BATTERY_CHANGED is sticky, so the current state arrives at once.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // A non-null player marks that the receiver was registered, so unregistering never
            // meets a receiver that was never added.
            if (soundPlayer != null) {
                unregisterReceiver(batteryReceiver);
                soundPlayer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            new ServiceStarter().startEnabledServices(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
