package app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.activity.MainActivity;

import com.guru.rummy.R;

import app.res.LocaleManager;
import app.log.LogHelper;

/**
 * Notification channel and notification helpers.
 */
public class ServiceStarter {

    /**
     * Creates notification channels.
     *
     * @param context .
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String channelId;

                    // delete the fallback channel
                    channelId = "fcm_fallback_notification_channel";
                    // Removes the fallback channel FCM creates for messages without a channel. The
                    // lookup keeps the delete and its log to devices that actually have it.
                    if (notificationManager.getNotificationChannel(channelId) != null) {
                        LogHelper.info(ServiceStarter.class, "deleting notification channel: " + channelId);
                        notificationManager.deleteNotificationChannel(channelId);
                    }

                    // create channel "general"
                    channelId = "general";
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        LogHelper.info(ServiceStarter.class, "creating notification channel: " + channelId);
                        // On API 26+ the channel's importance, not the builder, decides sound and
                        // interruption. IMPORTANCE_LOW is used here. Recreating an existing
                        // channel does not change its importance, so it is created only when
                        // absent.
                        NotificationChannel channel = new NotificationChannel(
                            channelId,
                            "General notifications",
                            NotificationManager.IMPORTANCE_LOW
                        );
                        notificationManager.createNotificationChannel(channel);
                    }

                    // create channel "general_sound" for notifications that request sound
                    channelId = "general_sound";
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        LogHelper.info(ServiceStarter.class, "creating notification channel: " + channelId);
                        NotificationChannel channel = new NotificationChannel(
                            channelId,
                            "General notifications with sound",
                            NotificationManager.IMPORTANCE_DEFAULT
                        );
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            } catch (Throwable t) {
                // Any failure is printed and channel setup is skipped for this run.
                t.printStackTrace();
            }
        }
    }

    /**
     * Shows a notification.
     *
     * @param context   .
     * @param title     .
     * @param body      .
     * @param sound     .
     * @param action    if there is an action (may be null)
     */
    public static void showNotification(Context context, String title, String body, boolean sound, String action) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            LogHelper.error(ServiceStarter.class, "cannot get NotificationManager");
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
            intent.setAction(action);
        }
        // Request code 0 with FLAG_ONE_SHOT: the intent can be sent once. Intents that differ only
        // in extras would share one PendingIntent, but a different action makes a separate one.
        // From API 31 a PendingIntent must say whether it is mutable.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        // The channel id must match one created in createNotificationChannels. On API 26+ the
        // system does not post to a channel that doesn't exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, sound ? "general_sound" : "general")
            .setContentTitle(title)
            .setContentText((CharSequence)body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher_mask)
            .setColor(LocaleManager.getColorCompat(context, R.color.accent));
        // On API 26+ the channel's sound setting applies and this builder sound is ignored.
        if (sound) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
