// Stand-in for the permissions helper of the ad SDK: asks the system for a set of runtime
// permissions through the activity and reports whether all of them were granted.
package com.zipoapps.permissions;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

public class MultiplePermissionsRequester {

    /** Receives the answer of one request. */
    public interface ResultListener {
        void onResult(boolean allGranted);
    }

    private final AppCompatActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;
    private ResultListener pending;

    /** Must be built before the activity is started, as activity results require. */
    public MultiplePermissionsRequester(AppCompatActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
    }

    /** True when every permission is granted. */
    public boolean hasPermissions() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks the system for the permissions not yet granted; the listener hears the answer. */
    public void request(ResultListener listener) {
        if (hasPermissions()) {
            listener.onResult(true);
            return;
        }
        pending = listener;
        launcher.launch(permissions);
    }

    private void onResult(Map<String, Boolean> answers) {
        ResultListener listener = pending;
        pending = null;
        if (listener != null) listener.onResult(hasPermissions());
    }
}
