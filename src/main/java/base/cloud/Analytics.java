package base.cloud;

import android.content.Context;

import app.log.LogHelper;

/**
 * Stand-in for the analytics service (Firebase Analytics in the store build): events and user
 * properties are written to the log only; nothing is sent anywhere.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(Context context, String category, String name) {
        LogHelper.info(Analytics.class, "event: " + category + "/" + name);
    }

    public static void logEventError(Context context, String category, String name) {
        LogHelper.error(Analytics.class, "event: " + category + "/" + name);
    }

    public static void setUserProperty(Context context, String name, String value) {
        LogHelper.info(Analytics.class, "userProperty: " + name + "=" + value);
    }
}
