/*
 * On each failed unlock attempt, picks the first front-facing camera, takes a single JPEG through
 * an unseen preview and writes it to a timestamped file in a folder under DCIM. The camera is
 * released in the picture callback once the photo arrives, or in the catch if any step throws.
 */
package com.alsatra.donttouchmyphone.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device admin that watches failed screen-lock passwords and takes one photo with the front
 * camera each time, into DCIM/DontTouchMyPhone_Intruders, the folder ImageListActivity reads.
 */
@SuppressWarnings("deprecation")
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        // -1 stays when no camera faces front, and the method then returns without a photo.
        int frontId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is refilled per id; the loop stops at the first front camera.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontId = id;
                break;
            }
        }
        if (frontId < 0) return;
        Camera camera = null;
        try {
            camera = Camera.open(frontId);
            // A picture needs a running preview, which needs a surface; this one is never shown.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // The shutter and raw callbacks are null; only the third, JPEG callback receives data.
            camera.takePicture(null, null, (data, cam) -> {
                savePhoto(data);
                cam.release();
            });
        } catch (IOException | RuntimeException e) {
            Log.e("AdminReceiver", "intruder photo failed", e);
            // A camera left open would refuse every later photo.
            if (camera != null) camera.release();
        }
    }

    private static void savePhoto(byte[] jpeg) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DontTouchMyPhone_Intruders");
        // When the folder exists this does nothing; if it cannot be made, opening the file throws
        // and the error is logged.
        folder.mkdirs();
        // The millisecond clock keeps names apart as long as photos are at least a millisecond
        // apart.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "intruder_" + System.currentTimeMillis() + ".jpg"))) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.e("AdminReceiver", "intruder photo not saved", e);
        }
    }
}
