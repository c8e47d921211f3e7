/*
 * Persists the user's consent choice in the "consent" shared preferences and reads it back as a
 * small value object. saveConsent stamps each write with the current time and logs an analytics
 * event for statuses 1, 2 and 3. loadConsent and isNonPersonalized read the same keys, and
 * getDateText formats the stored time for display.
 */
package app.application;

import android.content.Context;
import android.content.SharedPreferences;

import app.res.LocaleManager;
import base.cloud.Analytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConsentStore {
    /**
     * Status 0 means nothing is stored. Status 1 is the non-personalized choice, 2 the
     * personalized one and 3 the paid case; ConsentDialog also saves 10.
     */
    public int status = 0;
    public long date = 0;
    private static final String[][] vendors = {new String[]{"Google", "https://www.google.com/policies/technologies/partner-sites/"}};

    public ConsentStore() {
    }

    public static void saveConsent(Context context, int status) {
        long time = new Date().getTime();
        try {
            // Mode 0 is MODE_PRIVATE, and apply writes asynchronously. If the write fails, the
            // error is printed and the analytics event below is still sent.
            context.getSharedPreferences("consent", 0).edit().putInt("status", status).putLong("date", time).putLong("version", 20180601L).putLong("versionCode", 2020012600).putString("versionName", "10.01.01").apply();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Statuses 0 and 10 are stored without any analytics event.
        if (status == 1) {
            Analytics.logEvent(context, "etc", "consent-npa");
        } else if (status == 2) {
            Analytics.logEvent(context, "etc", "consent-pa");
        } else if (status == 3) {
            Analytics.logEvent(context, "etc", "consent-paid");
        }
    }

    /**
     * Missing keys read as 0. Any exception returns an empty store with status 0, which makes
     * ConsentDialog treat the user as undecided.
     */
    public static ConsentStore loadConsent(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("consent", 0);
            int status = sharedPreferences.getInt("status", 0);
            long date = sharedPreferences.getLong("date", 0L);
            long version = Math.max(sharedPreferences.getLong("version", 0L), 20180601L);
            long versionCode = sharedPreferences.getLong("versionCode", 0L);
            String versionName = sharedPreferences.getString("versionName", "");
            return version < 20180601 ? new ConsentStore() : new ConsentStore(status, date, version, versionCode, versionName);
        } catch (Throwable th) {
            th.printStackTrace();
            return new ConsentStore();
        }
    }

    public ConsentStore(int status, long date, long version, long versionCode, String versionName) {
        this.status = status;
        this.date = date;
    }

    public static String[][] getVendors() {
        return vendors;
    }

    /**
     * Reads the preference directly, without building a ConsentStore. It returns false on any
     * error or when nothing is stored.
     */
    public static boolean isNonPersonalized(Context context) {
        try {
            if (context.getSharedPreferences("consent", 0).getInt("status", 0) == 1) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean hasConsent() {
        int i = this.status;
        // Only 1 and 2 count, so a paid status (3) or the status 10 saved outside the region give
        // false.
        return i == 1 || i == 2;
    }

    public String getDateText(Context context, boolean onlyIfConsented) {
        // Returns "N/A" when no date is stored or when onlyIfConsented is set and hasConsent is
        // false. Style 2 is DateFormat.MEDIUM, in the app's locale.
        if (this.date > 0 && (!onlyIfConsented || hasConsent())) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(this.date);
            return DateFormat.getDateInstance(2, LocaleManager.getLocale(context)).format(instance.getTime());
        }
        return "N/A";
    }
}
