// Stand-in for the ad SDK's error logger: the throwable is written to the log.
package u7;

import android.util.Log;

public final class a_2 {
    public static void d(Throwable throwable) {
        Log.e("u7", "error", throwable);
    }
}
