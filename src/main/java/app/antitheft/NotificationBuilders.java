package app.antitheft;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {

    /**
     * The channel-id constructor exists only from API 26, so callers on older versions cannot use
     * it.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
