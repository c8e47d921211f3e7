/*
 * Feeds RemoteMessage objects built from bundles straight into
 * LFirebaseMessagingService.onMessageReceived and inspects the result through Robolectric's
 * NotificationManager shadow. The message helper fills in the notification keys and leaves out
 * title and click action when they are null, so each test can vary them.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static RemoteMessage message(String title, String body, String action) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        if (title != null) {
            b.putString("gcm.n.title", title);
        }
        b.putString("gcm.n.body", body);
        if (action != null) {
            b.putString("gcm.n.click_action", action);
        }
        return new RemoteMessage(b);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheHomeScreen() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setupService creates the service through its lifecycle, so onMessageReceived can be
        // called directly.
        LFirebaseMessagingService service = Robolectric.setupService(LFirebaseMessagingService.class);

        // A titled message yields notification 0 on the general channel. Its tap intent starts
        // MainActivity, with the click action as the intent action.
        service.onMessageReceived(message("New filters", "Try them", "open.news"));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("New filters", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try them", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("general", n.getChannelId());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("open.news", opens.getAction());

        // no title: the app name; the new notification replaces the old one
        service.onMessageReceived(message(null, "Body only", null));
        assertEquals(1, shadowOf(nm).size());
        n = shadowOf(nm).getNotification(0);
        assertEquals(context.getString(com.guru.rummy.R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle b = new Bundle();
        b.putString("key", "value");
        // A bundle with only a custom data key carries no notification part, so nothing is posted.
        Robolectric.setupService(LFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(b));
        assertEquals(0, shadowOf(nm).size());
    }
}
