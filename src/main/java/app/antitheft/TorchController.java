/*
 * Flashes the camera light in a loop on whichever thread runs it, using the camera2 torch from M
 * and the old Camera API otherwise or after camera2 fails. One shared instance holds the settings;
 * callers set activity and durations, run it, and set stopRequested to end the loop. The light is
 * then switched off and flashStoppedRunnable is posted to the activity's handler.
 */
package app.antitheft;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.alsatra.donttouchmyphone.activities.AntiTheftSettings;

@SuppressWarnings("deprecation")
public class TorchController implements Runnable {
    /**
     * Must be set before run: it supplies the camera service and the handler that learns the loop
     * has ended.
     */
    public volatile AntiTheftSettings activity;
    public volatile boolean stopRequested = false;
    public volatile boolean running = false;

    /** Duration of "on" for each flash */
    public volatile double onDuration = 40;
    /** Duration of "off" between flashes */
    public volatile double offDuration = 40;

    /** Holds the error message if an error happens */
    public volatile String errorMessage = "";

    private static TorchController instance = null;

    public static TorchController getInstance() {
        if(instance == null) {
            instance = new TorchController();
        }

        return instance;
    }

    @Override
    public void run() {
        // A second run while one is still looping returns at once instead of driving the flash
        // twice.
        if(running) return;
        stopRequested = false;
        running = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                // Only the first camera id the manager lists is used.
                String cameraId = cameraManager.getCameraIdList()[0];

                while(!stopRequested) {
                    if (onDuration > 0) {
                        cameraManager.setTorchMode(cameraId, true);
                        // Durations are milliseconds rounded to whole numbers; at the defaults of
                        // 40 and 40 one cycle takes 80 ms, about 12 flashes per second.
                        Thread.sleep(Math.round(onDuration));
                    }
                    if (offDuration > 0) {
                        cameraManager.setTorchMode(cameraId, false);
                        Thread.sleep(Math.round(offDuration));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Pass to the next method.
            } catch (RuntimeException e) {
                // Setting stopRequested here also keeps the old-API loop below from starting, so
                // that path only turns the light off and frees the camera.
                stopRequested = true;
                errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                // Pass to the next method.
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Pass to the next method.
            }
        }

        // Reached after the camera2 block too: when that loop ended because stopRequested was set,
        // this loop is skipped and only the off setting and release run.
        try {
            Camera cam = Camera.open();
            Camera.Parameters onParams = cam.getParameters();
            Camera.Parameters offParams = cam.getParameters();
            if (onParams != null && offParams != null) {
                onParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                return;
            }

            while(!stopRequested) {
                try {
                    if (onDuration > 0) {
                        cam.setParameters(onParams);
                        Thread.sleep(Math.round(onDuration));
                    }
                    if (offDuration > 0) {
                        cam.setParameters(offParams);
                        Thread.sleep(Math.round(offDuration));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    stopRequested = true;
                    errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                }
            }

            // The torch is switched off before the camera is released, which happens even when
            // switching off fails.
            try {
                cam.setParameters(offParams);
            } finally {
                cam.release();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        running = false;
        stopRequested = false;

        try {
            // Handing the end to the activity's handler runs its code on that handler's thread;
            // any exception here is printed and dropped.
            activity.handler.post(activity.flashStoppedRunnable);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
