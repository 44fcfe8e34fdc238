/*
 * Static helpers shared by screens: delayed recreation, a short vibration across API levels, and
 * thin forwards to AdService for banners, the intro flag and the admin-screen return.
 */
package helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import com.zipoapps.ads.AdService;
import com.zipoapps.ads.config.PHAdSize;
import com.zipoapps.premiumhelper.util.PHResult;

import io.reactivex.Single;

public final class AppUtils {

    /**
     * Recreates the activity after the delay, so its switches are read again from the real state.
     */
    public static void scheduleRefresh(Activity activity, long delayMs) {
        // The posted callback holds the activity until the delay passes, then recreates it on the
        // main thread.
        new Handler(Looper.getMainLooper()).postDelayed(activity::recreate, delayMs);
    }

    public static void vibrate(Context context, long durationMs) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // No vibrator service means no vibration and no error.
        if (vibrator == null) return;
        // VibrationEffect exists from API 26; older versions take the duration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(durationMs);
        }
    }

    public static Single<PHResult<View>> requestBanner(PHAdSize size) {
        // Passes the size through and returns whatever Single AdService gives back.
        return AdService.loadBanner(size);
    }

    /** Tells the ad service that the intro has been seen. */
    public static void setHowItWorkSeen(boolean seen) {
        AdService.setIntroComplete(seen);
    }

    /** Tells the ad service to show nothing when the user comes back from the system admin screen. */
    public static void prepareAdminRequest() {
        AdService.skipNextAppReturn();
    }
}
