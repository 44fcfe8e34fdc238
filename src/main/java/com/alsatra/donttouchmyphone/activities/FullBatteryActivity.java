/*
 * Shows a screen with two switches that start and stop BatteryStatusService through startService
 * and stopService, plus an animated description and a button to AntiTheftSettings. The
 * automatic-battery switch writes the switchAutoBattery flag to the sharedTrack preferences. The
 * service switch reads that flag, so it will not stop the service while the flag is true. Neither
 * listener caches the service state; each asks ServiceRunningUtil when it runs. onResume relies on
 * serviceSwitch, which only exists after onCreate has set it.
 */
package com.alsatra.donttouchmyphone.activities;

import app.antitheft.ServiceRunningUtil;

import helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.service.BatteryStatusService;
import com.alsatra.donttouchmyphone.utils.TypeWriterTextView;

import base.BaseActivity;

public class FullBatteryActivity extends BaseActivity {
    private final String logTag = FullBatteryActivity.class.getSimpleName();
    /**
     * Shared by the automatic-battery listener. It is created once in onCreate, so it is null
     * before then.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;

    private SwitchCompat autoBatterySwitch;

    /**
     * Read and set from onResume and from both listeners. Its checked state follows the running
     * service, not a saved preference.
     */
    private SwitchCompat serviceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_full_activity);


        Button finishButton = findViewById(R.id.settings_anti_button);

        // From API 24 the preferences live in device-protected storage, which can be read before
        // the user unlocks the device. Older versions use normal storage under the same
        // sharedTrack name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            preferences =
                    createDeviceProtectedStorageContext().
                            getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            preferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        preferencesEditor = preferences.edit();

        TypeWriterTextView description = findViewById(R.id.description);
        description.setText("");
        description.setCharacterDelay(20L);

        serviceSwitch = findViewById(R.id.switchService);

        description.animateText(getResources().getString(R.string.list_topic6_desc));

        // setChecked with the value the switch already has does not fire this listener again. A
        // real change, such as the re-check in the refusal branch, runs this listener again with
        // the new value.
        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                try {
                    // The service is started only when it is not running. For example, onResume's
                    // setChecked(true) on a running service sends no second start intent.
                    if (!ServiceRunningUtil.isServiceRunning(BatteryStatusService.class, getApplicationContext())) {
                        serviceSwitch.setChecked(isChecked);
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                BatteryStatusService.class);
                        startService(serviceIntent);
                    }
                    // Only when the user toggled the switch
                    if (buttonView.isPressed()) {
                        AppUtils.scheduleRefresh(this, 800);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // If the service has already stopped, nothing happens and the switch simply stays
                // unchecked.
                if (ServiceRunningUtil.isServiceRunning(BatteryStatusService.class, getApplicationContext())) {
                    // The flag is read on every change, so a value the automatic-battery listener
                    // has just written applies at once.
                    boolean autoBattery = preferences.getBoolean("switchAutoBattery", false); // false: default state
                    if (!autoBattery) {
                        serviceSwitch.setChecked(isChecked);
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                BatteryStatusService.class);
                        stopService(serviceIntent);
                    } else {
                        // With automatic battery on, the uncheck is undone. For example, flag true
                        // and service running means the switch flips back to checked, a toast is
                        // shown, and the service keeps running.
                        serviceSwitch.setChecked(true);
                        Toast.makeText(this, R.string.switchAutoBatteryToast, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The saved flag is applied before the listener is attached. Restoring it in onCreate
        // therefore neither rewrites the preference nor starts or stops the service.
        autoBatterySwitch = findViewById(R.id.switchAutomaticBattery);
        boolean autoBattery = preferences.getBoolean("switchAutoBattery", false); // false: default state
        autoBatterySwitch.setChecked(autoBattery);
        setupAutoBatteryListener(autoBatterySwitch);
        finishButton.setOnClickListener(this::onSettingsClick);
    }

    private void onSettingsClick(View v) {
        openAntiTheftSettings();
    }

    private void setupAutoBatteryListener(SwitchCompat autoBatterySwitch) {
        // Turning the switch on saves true and starts the service if needed. Turning it off saves
        // false and stops a running service, so the service switch ends up matching.
        autoBatterySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                try {
                    // Save preference when switch is turned ON
                    preferencesEditor.putBoolean("switchAutoBattery", true);
                    // apply() updates the in-memory value at once and writes to disk in the
                    // background. The service switch listener therefore sees the new flag
                    // immediately.
                    preferencesEditor.apply();
                    if (!ServiceRunningUtil.isServiceRunning(BatteryStatusService.class, getApplicationContext())) {
                        // setChecked(true) also runs the service switch listener's start branch,
                        // which checks ServiceRunningUtil again before starting.
                        serviceSwitch.setChecked(true);
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                BatteryStatusService.class);
                        startService(serviceIntent);
                    }
                    // Only when the user pressed the switch
                    if (buttonView.isPressed()) {
                        AppUtils.scheduleRefresh(this, 800);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                preferencesEditor.putBoolean("switchAutoBattery", false);
                preferencesEditor.apply();
                if (ServiceRunningUtil.isServiceRunning(BatteryStatusService.class, getApplicationContext())) {
                    // The flag is already false here, so the service switch listener fired by
                    // setChecked(false) is also allowed to stop the service.
                    serviceSwitch.setChecked(false);
                    Intent serviceIntent = new Intent(getApplicationContext(),
                            BatteryStatusService.class);
                    stopService(serviceIntent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Brings serviceSwitch in line with whether the service is running now. A resulting change
        // runs its listener, which with these values finds nothing to start or stop.
        if (!ServiceRunningUtil.isServiceRunning(BatteryStatusService.class, getApplicationContext())) {
            serviceSwitch.setChecked(false);
        } else {
            serviceSwitch.setChecked(true);
        }
        super.onResume();
    }

    /**
     * Opens AntiTheftSettings with a fade transition. finish is not called, so this screen stays
     * on the back stack.
     */
    public void openAntiTheftSettings() {
        Intent intent = new Intent(this, AntiTheftSettings.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
