/*
 * Tells whether a given service class appears in the system's list of running services.
 */
package app.antitheft;

import android.app.ActivityManager;
import android.content.Context;

public final class ServiceRunningUtil {

    /**
     * Matches services by fully qualified class name among the running services the system
     * reports.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many entries come back, so no reported service is
        // left out of the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
