/*
 * Binds the settings screen's controls: two switches write booleans straight into the
 * device-protected "sharedTrack" prefs, a button opens PatternLock with "checkPattern" set, and a
 * switch starts the TorchController runnable on its own thread or asks it to stop.
 * flashStoppedRunnable, run through handler, unchecks that switch and shows the controller's error
 * text if there is any.
 */
package com.alsatra.donttouchmyphone.activities;

import app.antitheft.TorchController;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.R;

import base.BaseActivity;

/**
 * Settings: the arming sound, the hidden pattern, the unlock pattern and the flashlight blinker.
 */
public class AntiTheftSettings extends BaseActivity {
    /** TorchController posts flashStoppedRunnable here when it stops. */
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable flashStoppedRunnable = new Runnable() {
        @Override
        public void run() {
            // If the switch was still on, unchecking it also runs the listener set in onCreate,
            // which sets torch.stopRequested.
            flashSwitch.setChecked(false);
            String error = TorchController.getInstance().errorMessage;
            // An empty message means nothing to report; the listener clears it before each start
            // so an old error is not shown again.
            if (!error.isEmpty()) {
                Toast.makeText(AntiTheftSettings.this, error, Toast.LENGTH_LONG).show();
            }
        }
    };
    private SwitchCompat flashSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft_settings);
        // The same device-protected "sharedTrack" file the services read.
        SharedPreferences prefs = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this)
                .getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        // The defaults decide what a switch shows before its key has ever been written.
        bindPrefSwitch(prefs, R.id.switch_sound_effect, "switchSoundEffect", true);
        bindPrefSwitch(prefs, R.id.switch_hide_pattern, "checkHidePattern", false);

        findViewById(R.id.button_set_pattern).setOnClickListener(v ->
                startActivity(new Intent(this, PatternLock.class).putExtra("checkPattern", true)));

        flashSwitch = findViewById(R.id.switch_flash);
        TorchController torch = TorchController.getInstance();
        // Set before the listener is attached, so syncing with a blinker already running starts no
        // second thread; the running check below does the same for repeated taps.
        flashSwitch.setChecked(torch.running);
        flashSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!torch.running) {
                    torch.activity = this;
                    torch.errorMessage = "";
                    new Thread(torch).start();
                }
            } else {
                torch.stopRequested = true;
            }
        });
    }

    private void bindPrefSwitch(SharedPreferences prefs, int id, String key, boolean defaultValue) {
        SwitchCompat prefSwitch = findViewById(id);
        // The state is read before the listener exists, so this initial sync writes nothing back.
        prefSwitch.setChecked(prefs.getBoolean(key, defaultValue));
        prefSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
