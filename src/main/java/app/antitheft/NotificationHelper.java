/*
 * Prepares a notification channel on API 26 and later and a tap action that opens MainActivity,
 * then builds auto-cancelling notifications that use both. The constructor does the setup, so
 * contentIntent is ready before any buildNotification call. The channel id written in
 * setupChannelAndIntent has to match the one buildNotification passes to the builder.
 */
package app.antitheft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.alsatra.donttouchmyphone.R;
import com.alsatra.donttouchmyphone.activities.MainActivity;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager notificationManager;
    PendingIntent contentIntent;

    public NotificationHelper(Context base) {
        super(base);
        setupChannelAndIntent();
    }

    /**
     * Gets the {@link NotificationManager} instance for this context.
     *
     * @return the {@link NotificationManager} instance for this context.
     */
    private NotificationManager getNotificationManager() {
        // Fetched on first use and cached, so later calls reuse one manager.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    public void setupChannelAndIntent() {
        int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion >= Build.VERSION_CODES.O) {
            // Default importance with sound and vibration turned off below gives a silent entry
            // that still shows in the shade; private visibility hides its content on a secure lock
            // screen.
            NotificationChannel notificationChannel = new NotificationChannel("com.example.donttouchmyphone.ANDROID", "DON'T TOUCH MY PHONE security", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getNotificationManager().createNotificationChannel(notificationChannel);
        }

        //setup intent
        int flag = 0;
        Intent targetIntent = new Intent(this, MainActivity.class);

        // NEW_TASK with CLEAR_TASK means a tap replaces whatever task MainActivity was in with a
        // fresh one.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The condition reduces to apiVersion >= M. FLAG_IMMUTABLE exists from M (23) and is
        // mandatory from S (31).
        if (apiVersion >= Build.VERSION_CODES.S || apiVersion >= Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            flag = PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each setup
        // instead of adding new ones.
        contentIntent = PendingIntent.getActivity(this, 0, targetIntent, flag);
    }

    public Notification buildNotification(String title, String body) {
        NotificationSetup.prepare();
        // Built from the application context; setAutoCancel removes the notification once it is
        // tapped.
        return NotificationBuilders
                .createBuilder(getApplicationContext(), "com.example.donttouchmyphone.ANDROID")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_security_black_24dp)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
