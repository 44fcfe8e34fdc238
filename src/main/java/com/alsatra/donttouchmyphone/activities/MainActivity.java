/*
 * Decides on each launch between the intro and the main menu, from a flag in the "sharedTrack"
 * prefs.
 */
package com.alsatra.donttouchmyphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alsatra.donttouchmyphone.R;

import base.BaseActivity;

/**
 * Launcher screen. On a first run it shows the intro instead; afterwards it offers the
 * protections and the intro again.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HowItWorkActivity stores "howItWork" in the plain "sharedTrack" prefs.
        if (!getSharedPreferences("sharedTrack", Context.MODE_PRIVATE).getBoolean("howItWork", false)) {
            // The flag is read from the credential-protected prefs; on API 24 and later that is a
            // separate file from the device-protected "sharedTrack" other screens use.
            startActivity(new Intent(this, HowItWorkActivity.class));
            // finish() drops this screen from the back stack, and the return skips setContentView,
            // so the findViewById calls below never run on an empty layout.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_anti_theft).setOnClickListener(v -> startActivity(new Intent(this, AntiTheft.class)));
        findViewById(R.id.main_how_it_works).setOnClickListener(v ->
                startActivity(new Intent(this, HowItWorkActivity.class).putExtra("from_main_activity", true)));
    }
}
