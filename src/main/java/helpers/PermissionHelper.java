/*
 * Builds the permission list for intruder capture and an explaining dialog that turns the user's
 * answer into an onGranted or onDenied call.
 */
package helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.permissions.MultiplePermissionsRequester;

public final class PermissionHelper {

    /** Told whether the user gave the permissions. */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /** What intruder capture needs: the camera, and storage where the system still asks for it. */
    public static String[] getRequiredPermissions() {
        // Below API 29 (Q) writing to shared storage needs WRITE_EXTERNAL_STORAGE; from Q on only
        // the camera is asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Explains the request under the given title; OK asks the system through the requester,
     * cancel counts as a denial.
     */
    public static void showPermissionDialog(AppCompatActivity activity, MultiplePermissionsRequester requester, int titleRes, PermissionCallback callback) {
        // Only a title is set. Cancel calls dialog.cancel(), which runs the cancel listener, so
        // the button, a back press and an outside touch all end in onDenied; OK only dismisses and
        // leaves the answer to the requester.
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requester.request(granted -> {
                    if (granted) {
                        callback.onGranted();
                    } else {
                        callback.onDenied();
                    }
                }))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onDenied())
                .show();
    }
}
