/*
 * Ties three switches to three services: each switch starts or stops its service, and on every
 * resume the switches are set from whether those services are running. The buttons open the other
 * screens, and setAlarmActive is a static entry other classes call to record the alarm state, on
 * Android N and later in storage readable before the device is unlocked.
 */
package com.alsatra.donttouchmyphone.activities;

import app.antitheft.ServiceRunningUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.service.ChargeService;
import com.alsatra.donttouchmyphone.service.HeadsetService;
import com.alsatra.donttouchmyphone.service.PocketService;

import base.BaseActivity;

/**
 * Protections screen: switches for pocket, charger and headset protection, and the entries to the
 * other protections and the settings.
 */
public class AntiTheft extends BaseActivity {
    private SwitchCompat pocketSwitch, chargerSwitch, headsetSwitch;

    /**
     * Stores whether the alarm is sounding in the device-protected "sharedTrack" prefs, where
     * AlarmService reads it.
     */
    public static void setAlarmActive(Context context, boolean active) {
        // Device-protected storage exists from API 24 (N); older versions fall back to the normal
        // prefs file of the same name.
        Context deviceContext = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.createDeviceProtectedStorageContext() : context;
        deviceContext.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE).edit().putBoolean("alarmActive", active).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft);
        // onResume reads these fields, and onCreate always runs before it, so they are set before
        // use.
        pocketSwitch = bindServiceSwitch(R.id.switch_pocket, PocketService.class);
        chargerSwitch = bindServiceSwitch(R.id.switch_charger, ChargeService.class);
        headsetSwitch = bindServiceSwitch(R.id.switch_headset, HeadsetService.class);
        findViewById(R.id.button_motion).setOnClickListener(v -> open(MotionActivity.class));
        findViewById(R.id.button_full_battery).setOnClickListener(v -> open(FullBatteryActivity.class));
        findViewById(R.id.button_intruder).setOnClickListener(v -> open(IntruderActivity.class));
        findViewById(R.id.button_settings).setOnClickListener(v -> open(AntiTheftSettings.class));
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /** A switch that starts its service when turned on and stops it when turned off. */
    private SwitchCompat bindServiceSwitch(int id, Class<?> service) {
        SwitchCompat serviceSwitch = findViewById(id);
        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking the real state first means a switch change that matches it does nothing, so
            // no service is started twice or stopped when not running.
            boolean running = ServiceRunningUtil.isServiceRunning(service, getApplicationContext());
            if (isChecked && !running) {
                startService(new Intent(getApplicationContext(), service));
            } else if (!isChecked && running) {
                stopService(new Intent(getApplicationContext(), service));
            }
        });
        return serviceSwitch;
    }

    /**
     * setChecked calls the listener when the state changes, but the value passed equals the
     * running state, so the listener's check finds nothing to start or stop.
     */
    @Override
    protected void onResume() {
        // The switches are resynced with the real service state, as MotionActivity does.
        pocketSwitch.setChecked(ServiceRunningUtil.isServiceRunning(PocketService.class, getApplicationContext()));
        chargerSwitch.setChecked(ServiceRunningUtil.isServiceRunning(ChargeService.class, getApplicationContext()));
        headsetSwitch.setChecked(ServiceRunningUtil.isServiceRunning(HeadsetService.class, getApplicationContext()));
        super.onResume();
    }
}
