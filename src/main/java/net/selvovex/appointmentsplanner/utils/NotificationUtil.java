package net.selvovex.appointmentsplanner.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.selvovex.appointmentsplanner.MainActivity;
import net.selvovex.appointmentsplanner.R;

/**
 * Notification channels, and the ongoing notification that the settings switch turns on: it stays
 * in the status bar and opens a new appointment when tapped, through the same
 * ACTION_CREATE_NEW_APPOINT that the home-screen widget sends to MainActivity.
 */
public class NotificationUtil {

    private static final String PREF_NOTIFICATION_ENABLED = "persistent_notification_enabled";
    private static final String PERSISTENT_CHANNEL_ID = "persistent_notification_channel";
    private static final int PERSISTENT_NOTIFICATION_ID = 1002;

    /**
     * Channels exist from Android 8 on; creating one that exists only updates its name and
     * description, so callers may create it before every post.
     */
    public static void createChannel(Context context, String channelId, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts the ongoing notification when the user turned it on, and does nothing otherwise. The
     * same id is used every time, so calling it again replaces the notification.
     */
    public static void showNotification(Context context) {
        if (!isNotificationEnabled()) {
            return;
        }
        createChannel(context, PERSISTENT_CHANNEL_ID, context.getString(R.string.app_name), context.getString(R.string.action_title2));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_CREATE_NEW_APPOINT");
        intent.putExtra("ACTION_CREATE_NEW_APPOINT", "ACTION_CREATE_NEW_APPOINT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PERSISTENT_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PERSISTENT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.action_title2))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationManagerCompat.from(context).notify(PERSISTENT_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(PERSISTENT_NOTIFICATION_ID);
    }

    /**
     * Off until the user turns it on in the settings.
     */
    public static boolean isNotificationEnabled() {
        return ApplicationPreferences.getInstance().getBoolean(PREF_NOTIFICATION_ENABLED, false);
    }

    public static void setNotificationEnabled(boolean enabled) {
        ApplicationPreferences.getInstance().putBoolean(PREF_NOTIFICATION_ENABLED, enabled);
    }
}
