/*
 * Receives fingerprint results and, on a match, opens AntiTheft and closes the calling activity;
 * mode 2 also stops detection services whose auto-start switch is off and ends a running alarm.
 * authenticate starts listening with a fresh cancellation signal that cancelAuthentication later
 * uses. The context passed in must be an AppCompatActivity because success finishes it.
 */
package app.antitheft;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.activities.AntiTheft;
import com.alsatra.donttouchmyphone.service.AlarmService;
import com.alsatra.donttouchmyphone.service.ChargeService;
import com.alsatra.donttouchmyphone.service.HeadsetService;
import com.alsatra.donttouchmyphone.service.PocketService;
import com.alsatra.donttouchmyphone.service.SensorService;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback  {

    /**
     * Only 1 and 2 are acted on; with any other value success just finishes the activity.
     */
    private int mode;
    private SharedPreferences prefs;
    private ActivityManager activityManager;
    private Context context;
    private CancellationSignal cancelSignal;
    /**
     * prefs and activityManager may be null; stopUnusedServices then does nothing.
     */
    public FingerprintAuthCallback(Context context, int mode, SharedPreferences prefs, ActivityManager activityManager) {
        this.context = context;
        this.mode = mode;
        this.prefs = prefs;
        this.activityManager = activityManager;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        // Asks for every running service and matches by fully qualified class name; the first
        // match returns true.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopUnusedServices() {
        // A missing switch key counts as off, so that service is stopped.
        if(prefs == null || activityManager == null) return;

        if (isServiceRunning(ChargeService.class)) {
            if(!prefs.getBoolean("switchAutoCharger", false)) {
                context.stopService(new Intent(context, ChargeService.class));
            }
        }
        if (isServiceRunning(SensorService.class)) {
            if(!prefs.getBoolean("switchAutoMotion", false)) {
                context.stopService(new Intent(context, SensorService.class));
            }
        }
        if (isServiceRunning(HeadsetService.class)) {
            if(!prefs.getBoolean("switchAutoHeadset", false)) {
                context.stopService(new Intent(context, HeadsetService.class));
            }
        }
        if (isServiceRunning(PocketService.class)) {
            if(!prefs.getBoolean("switchAutoPocket", false)) {
                context.stopService(new Intent(context, PocketService.class));
            }
        }

        if (isServiceRunning(AlarmService.class)) {
            // Cleared first, as PatternLock does, or AlarmService starts itself again.
            AntiTheft.setAlarmActive(context, false);
            context.stopService(new Intent(context, AlarmService.class));
        }

    }

    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // The signal is made before the permission check, so cancelAuthentication has something to
        // cancel even when listening never started.
        cancelSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // With a null handler the callbacks below arrive on the main thread's looper.
        fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, this, null);
    }

    public void cancelAuthentication(){
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Either branch, or neither, is followed by finishing the activity, so the calling screen
        // closes on every success.
        if(mode == 1) {
            Intent intent = new Intent(context, AntiTheft.class);
            context.startActivity(intent);
        }

        if(mode == 2) {
            stopUnusedServices();

            Intent intent = new Intent(context, AntiTheft.class);
            context.startActivity(intent);
        }
        ((AppCompatActivity) context).finish();
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for a readable but unmatched finger; the sensor keeps listening, so only a short
        // toast is shown.
        Toast.makeText(context, R.string.fingerprint_not_recognized,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help text from the sensor is appended to a fixed prefix.
        Toast.makeText(context, "Fingerprint Authentication help:" + helpString,Toast.LENGTH_SHORT).show();
    }
}
