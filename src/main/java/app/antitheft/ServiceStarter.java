/*
 * Starts each detection service whose switch is on in the sharedTrack preferences: pocket,
 * charger, headset, motion and battery, in that order. Switches are independent, so any mix can
 * start, and none start when every switch is off or missing.
 */
package app.antitheft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.alsatra.donttouchmyphone.service.BatteryStatusService;
import com.alsatra.donttouchmyphone.service.ChargeService;
import com.alsatra.donttouchmyphone.service.HeadsetService;
import com.alsatra.donttouchmyphone.service.PocketService;
import com.alsatra.donttouchmyphone.service.SensorService;

public class ServiceStarter {
    public void startEnabledServices(Context context) {
        int apiVersion = Build.VERSION.SDK_INT;
        // From N the file comes from device-protected storage, readable before the user first
        // unlocks; earlier versions use the normal per-app storage.
        SharedPreferences prefs = apiVersion >= Build.VERSION_CODES.N ? context.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE) : context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        Context globalContext;
        if (prefs.getBoolean("switchAutoPocket", false)) {
            // The intent targets the application context, while the start call still goes through
            // the context passed in.
            globalContext = context.getApplicationContext();
            if (apiVersion >= Build.VERSION_CODES.O) {
                // From O the service started this way has to call startForeground shortly
                // afterwards or the system stops it.
                context.startForegroundService(new Intent(globalContext, PocketService.class));
            } else {
                context.startService(new Intent(globalContext, PocketService.class));
            }
        }
        if (prefs.getBoolean("switchAutoCharger", false)) {
            globalContext = context.getApplicationContext();
            if (apiVersion >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(globalContext, ChargeService.class));
            } else {
                context.startService(new Intent(globalContext, ChargeService.class));
            }
        }
        if (prefs.getBoolean("switchAutoHeadset", false)) {
            globalContext = context.getApplicationContext();
            if (apiVersion >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(globalContext, HeadsetService.class));
            } else {
                context.startService(new Intent(globalContext, HeadsetService.class));
            }
        }
        if (prefs.getBoolean("switchAutoMotion", false)) {
            globalContext = context.getApplicationContext();
            if (apiVersion >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(globalContext, SensorService.class));
            } else {
                context.startService(new Intent(globalContext, SensorService.class));
            }
        }
        // Same pattern as above; the branches differ only in where the application context is
        // taken.
        if (prefs.getBoolean("switchAutoBattery", false)) {
            if (apiVersion >= Build.VERSION_CODES.O) {
                globalContext = context.getApplicationContext();
                context.startForegroundService(new Intent(globalContext, BatteryStatusService.class));
            } else {
                globalContext = context.getApplicationContext();
                context.startService(new Intent(globalContext, BatteryStatusService.class));
            }
        }
    }
}
