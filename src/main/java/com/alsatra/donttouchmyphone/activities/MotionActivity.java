/*
 * Drives the motion-detection settings screen: two switches and a delay seekbar that start or stop
 * SensorService and persist "switchAutoMotion" and "motionDelaySec" in the "sharedTrack"
 * preferences. The manual switch starts the service when turned on; turning it off stops the
 * service only while the auto flag is false, otherwise it flips back on and shows a toast. The
 * auto switch writes the flag and starts or stops the service, moving the manual switch to match,
 * so its changes also run the manual switch's listener. onCreate must assign prefs and prefsEditor
 * before any listener or setupDelaySeekBar runs, and onResume then aligns both switches with
 * whether the service is really running.
 */
package com.alsatra.donttouchmyphone.activities;

import app.antitheft.ServiceRunningUtil;

import helpers.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.service.SensorService;
import com.alsatra.donttouchmyphone.utils.TypeWriterTextView;

import base.BaseActivity;

public class MotionActivity extends BaseActivity {
    private final String TAG = MotionActivity.class.getSimpleName();

    private SharedPreferences trackPrefs, prefs;
    private SwitchCompat motionSwitch, autoMotionSwitch;
    private TextView delayText, delayHintView;
    private SeekBar delaySeekBar;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Needs prefs and prefsEditor already assigned, so onCreate calls it last; the label and thumb
     * both start from the stored delay, 30 seconds when none is stored.
     */
    private void setupDelaySeekBar() {
        delaySeekBar = findViewById(R.id.motion_delay_seekbar);
        delayText = findViewById(R.id.motion_delay_amount);
        delayHintView = findViewById(R.id.delay_hint_text);

        // set the textview with the delay from prefs
        delayText.setText(getString(R.string.title_motion_delay) + String.format(" %03d s", prefs.getLong("motionDelaySec", 30)));

        // set the seekbars progress to the saved delay from prefs
        delaySeekBar.setProgress((int) prefs.getLong("motionDelaySec", 30));

        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is stored and shown as 1, so the delay is never zero; "%03d"
                // pads to three digits, e.g. 7 shows as "007 s".
                int i = progress <= 0 ? 1 : progress;
                delayText.setText(getResources().getString(R.string.title_motion_delay) + String.format(" %03d s", i));
                // Every drag step is written right away, so the last position reached is kept even
                // if the screen closes mid-drag.
                prefsEditor.putLong("motionDelaySec", i);
                prefsEditor.apply();


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Opens the anti-theft settings screen with a slide-in transition.
     */
    public void openAntiTheftSettings() {
        Intent intent = new Intent(this, AntiTheftSettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_settings);
        // On API 24+ the preferences live in device-protected storage, which can be read before
        // the user unlocks the device; older versions use normal storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = this.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack",
                    Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("sharedTrack",
                    Context.MODE_PRIVATE);
        }

        trackPrefs = getSharedPreferences("sharedTrack",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        getSharedPreferences("sharedTrack",
                Context.MODE_PRIVATE);
        TypeWriterTextView description = findViewById(R.id.text_view_value);
        description.setText("");
        description.setCharacterDelay(20);
        motionSwitch = findViewById(R.id.switch_motion);
        description.animateText(getResources().getString(R.string.text_auto_motion_hint));
        // This listener also fires for programmatic setChecked calls from the other switch and
        // onResume; isPressed below limits the vibration to real taps.
        motionSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        if (!ServiceRunningUtil.isServiceRunning(SensorService.class, getApplicationContext())) {
                            motionSwitch.setChecked(isChecked);
                            Intent sensorIntent = new Intent(getApplicationContext(), SensorService.class);
                            startService(sensorIntent);

                        }
                        if (buttonView.isPressed()) AppUtils.vibrate(MotionActivity.this, 800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (ServiceRunningUtil.isServiceRunning(SensorService.class, getApplicationContext())) {
                        // When auto motion is on, unchecking is undone below, so the service keeps
                        // running until the auto switch is turned off.
                        if (!prefs.getBoolean("switchAutoMotion", false)) {
                            motionSwitch.setChecked(isChecked);
                            // if autoMotionSwitch is off, stop the SensorService
                            Intent sensorIntent = new Intent(getApplicationContext(), SensorService.class);
                            stopService(sensorIntent);

                        } else {
                            // keep the service running while auto motion is on
                            motionSwitch.setChecked(true);
                            Toast.makeText(MotionActivity.this, R.string.keep_running, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        autoMotionSwitch = findViewById(R.id.switch_motion_auto);
        // The saved state is restored before the listener is attached, so this call cannot start
        // or stop the service.
        autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));
        autoMotionSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        if (!ServiceRunningUtil.isServiceRunning(SensorService.class, getApplicationContext())) {
                            //service not running, turn on the motion switch and start service
                            motionSwitch.setChecked(true);
                            Intent sensorIntent = new Intent(MotionActivity.this, SensorService.class);
                            startService(sensorIntent);
                        }
                        // set shared pref to true
                        prefsEditor.putBoolean("switchAutoMotion", true);
                        prefsEditor.apply();
                        if (buttonView.isPressed()) AppUtils.vibrate(MotionActivity.this, 800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // The flag is cleared before the manual switch is unchecked, because that
                    // switch's listener reads it and would otherwise re-check itself instead of
                    // stopping the service.
                    prefsEditor.putBoolean("switchAutoMotion", false);
                    prefsEditor.apply();
                    if (ServiceRunningUtil.isServiceRunning(SensorService.class, getApplicationContext())) {
                        // if autoMotionSwitch is off, stop the SensorService
                        motionSwitch.setChecked(false);
                        Intent sensorIntent = new Intent(MotionActivity.this, SensorService.class);
                        stopService(sensorIntent);

                    }
                }
            }
        });
        Button antiTheftSettingsButton = findViewById(R.id.anti_theft_settings_button);
        antiTheftSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAntiTheftSettings();
            }
        });
        // Runs after prefs and prefsEditor exist, since the seekbar reads and writes them.
        setupDelaySeekBar();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Brings the switches in line with the real service state, e.g. after the service stopped
        // elsewhere; these setChecked calls run the listeners only when the state actually
        // changes.
        if (!ServiceRunningUtil.isServiceRunning(SensorService.class, getApplicationContext())) {
            autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));
            motionSwitch.setChecked(false);

        } else {
            motionSwitch.setChecked(true);
            autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));

        }

        super.onResume();
    }
}
