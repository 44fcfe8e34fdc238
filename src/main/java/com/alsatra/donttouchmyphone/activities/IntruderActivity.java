/*
 * Lets the user turn intruder detection on or off with one switch that adds or removes this app's
 * device administrator, backed by AdminReceiver. Turning it on first makes sure the permissions
 * from PermissionHelper are granted. It then launches the system add-admin screen with request
 * code 47, and onActivityResult keeps the switch on only if that screen returns RESULT_OK. Turning
 * it off removes the admin directly. Two buttons open AntiTheftSettings and the intruder image
 * list.
 */
package com.alsatra.donttouchmyphone.activities;

import helpers.AppUtils;
import helpers.PermissionHelper;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.receiver.AdminReceiver;
import com.alsatra.donttouchmyphone.utils.TypeWriterTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zipoapps.permissions.MultiplePermissionsRequester;

import base.BaseActivity;

public class IntruderActivity extends BaseActivity {

    DevicePolicyManager devicePolicyManager;
    /**
     * Identifies AdminReceiver as the admin to add, check and remove. The request, the check and
     * the removal all use this same component.
     */
    ComponentName adminComponent;
    private SharedPreferences.Editor preferencesEditor;
    private SwitchCompat intruderSwitch;
    private MultiplePermissionsRequester permissionsRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intruder_activity);
        permissionsRequester = new MultiplePermissionsRequester(this, PermissionHelper.getRequiredPermissions());

        Button intruderButton =  findViewById(R.id.settings_anti_button);
        Button intruderImagesButton =  findViewById(R.id.settings_recentIntruderImages);

        devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);

        SharedPreferences preferences;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            preferences =
                    createDeviceProtectedStorageContext().
                            getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            preferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        preferencesEditor = preferences.edit();

        TypeWriterTextView description = findViewById(R.id.intruderDescription);
        description.setText("");
        description.setCharacterDelay(20L);

        intruderSwitch = findViewById(R.id.intruderSwitch);

        description.animateText(getResources().getString(R.string.topic_intruder_desc));

        // The switch starts from the real admin state and is set before the listener is attached,
        // so this does not launch a request.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            intruderSwitch.setChecked(true);
        }

        intruderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // When hasPermissions() is false, permissions are asked first and the admin
                // request waits for onGranted. A denial unchecks the switch.
                if (!permissionsRequester.hasPermissions()) {
                    PermissionHelper.showPermissionDialog(this, permissionsRequester, R.string.permission_request_title_full, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            requestAdmin();
                        }

                        @Override
                        public void onDenied() {
                            intruderSwitch.setChecked(false);
                        }
                    });
                } else {
                    requestAdmin();
                }
            } else {
                // Unchecking also happens on the reverts from onDenied or a cancelled admin
                // screen. removeAdmin then does nothing, because no admin is active.
                removeAdmin();
            }
        });

        intruderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAntiTheftSettings();
            }
        });

        intruderImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ImageListActivity.class);
                startActivity(intent);
            }
        });
    }

    private void requestAdmin() {
        // If the admin is already active there is nothing to ask for, so nothing is launched.
        if (!isAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            // Explanation text shown to the user on the system add-admin screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator permission for intruder access");
            AppUtils.prepareAdminRequest();
            // 47 links this launch to the check in onActivityResult, so both places must use the
            // same number.
            startActivityForResult(intent, 47); // Use requestCode 47 to handle in onActivityResult
            // The Handler is created on the main thread, so onAdminGranted runs there 800 ms
            // later, whether or not the user has answered the admin screen yet.
            new Handler().postDelayed(this::onAdminGranted, 800);
        }
    }

    // Runs shortly after the admin request has been launched
    private void onAdminGranted() {
        setAdminRequestPending(true);
    }

    private boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    private void removeAdmin() {
        if (isAdminActive()) {
            try {
                // removeActiveAdmin can throw SecurityException. It is caught here, logged and
                // recorded with Crashlytics, so unchecking the switch never crashes the screen.
                devicePolicyManager.removeActiveAdmin(adminComponent);
            } catch (SecurityException se) {
                Log.e("TAG", "SecurityException during admin removal:", se);
                FirebaseCrashlytics.getInstance().recordException(se);
                u7.a_2.d(se);
            }
        }
    }

    /**
     * Opens AntiTheftSettings with a fade transition, leaving this screen on the back stack.
     */
    public void openAntiTheftSettings() {
        Intent intent = new Intent(this, AntiTheftSettings.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the super call.
        if (requestCode == 47) {
            // On RESULT_OK the switch is already checked, so the only step is
            // AppUtils.scheduleRefresh with 800.
            if (resultCode == RESULT_OK) {
                AppUtils.scheduleRefresh(this, 800);
            } else {
                intruderSwitch.setChecked(false); // Revert switch on cancel
            }
        }
    }
}
