package app.antitheft;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public final class NotificationBuilders {

    /**
     * The channel-id constructor exists only from API 26; older versions have no channels and
     * build without one.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channelId);
        }
        return new Notification.Builder(context);
    }
}
