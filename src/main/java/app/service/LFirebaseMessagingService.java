/*
 * Turns an incoming push message that has a notification part into a local notification through
 * ServiceStarter.showNotification; messages without one post nothing. A missing title falls back
 * to the app name.
 */
package app.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.guru.rummy.R;

/**
 * Firebase notification receiver.
 */
public class LFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message sent to this app is received.
     *
     * @param message .
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            final String title = notification.getTitle();
            final String body = notification.getBody();
            // Only a sound value of exactly "default" requests sound and the "general_sound"
            // channel; null or any other value does not.
            final String sound = notification.getSound();
            final String action = notification.getClickAction();
            ServiceStarter.showNotification(
                this,
                title == null ? getApplicationContext().getString(R.string.app_name) : title,
                body,
                "default".equals(sound),
                action
            );
        }
    }

    /**
     * New tokens are not stored or sent anywhere.
     */
    @Override
    public void onNewToken(String refreshedToken) {}

}
