/*
 * Decides whether ads may be shown: they are on unless the license cache holds "no.advertisement",
 * and an interstitial is due only after the configured interval since the last stored show time.
 * shouldShowInterstitial and recordInterstitialShown share the "InterstitialTime" long in the "ad"
 * preferences. The first check only stores the current time, so no interstitial shows on that
 * call. The Play Store answer is computed once per process and then cached.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.LicenseCache;
import base.cloud.ConfigReader;
import util.device.ConnectivityUtil;
import app.storage.DisplayUtil;

/**
 * Conditions for showing advertisements.
 */
public class PurchaseChecker {

    public static boolean shouldShowInterstitial(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ad", 0);
        long lastTime = pref.getLong("InterstitialTime", 0);
        if (lastTime <= 0) {
            // first call: start the interval now
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong("InterstitialTime", System.currentTimeMillis());
            edit.apply();
            return false;
        } else {
            // check the time-out
            long msec = ConfigReader.getLong("ads_interstitial_interval");
            // A config value of 120 is raised to 300, so the wait is 300000 ms; 600 stays 600,
            // giving 600000 ms.
            if (msec < 300) msec = 300;     // minimum interval: 5 min (seconds)
            msec *= 1000;                   // seconds -> msec
            return System.currentTimeMillis() >= lastTime + msec;
        }
    }

    public static boolean isAdEnabled(Context context) {
        return !LicenseCache.hasLicense(context, "no.advertisement");
    }

    // -1: not checked yet, 0: no, 1: yes
    private static int playStoreState = -1;

    public static boolean isInstalledFromPlayStore(Context context) {
        if (playStoreState < 0) {
            // The result is cached even when offline, so an offline first call leaves 0 until the
            // process restarts.
            if (ConnectivityUtil.isOnline(context) && DisplayUtil.isPackageInstalled(context, "com.android.vending")) {
                playStoreState = 1;
            } else {
                playStoreState = 0;
            }
        }
        return playStoreState > 0;
    }

    /**
     * Overwriting the time restarts the interval, so the next shouldShowInterstitial waits a full
     * interval from now.
     */
    public static void recordInterstitialShown(Context context) {
        long time = System.currentTimeMillis();
        SharedPreferences.Editor edit = context.getSharedPreferences("ad", 0).edit();
        edit.putLong("InterstitialTime", time);
        edit.apply();
    }
}
