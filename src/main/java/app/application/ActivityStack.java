/*
 * Keeps an ordered record of live activities, finishes activities on request, and performs
 * app-wide setup once. Activities report themselves through onActivityCreated and
 * onActivityDestroyed, which add and prune weak entries in one shared list. finishOtherActivities
 * walks the same list without changing it. The first onActivityCreated call also triggers runOnce,
 * which loads the saved locale, registers remote-config defaults, initializes features and creates
 * notification channels. The three public list methods are synchronized on the singleton, so their
 * scans of the list do not overlap.
 */
package app.application;

import android.content.Context;

import app.activity.BaseActivity;
import app.service.ServiceStarter;
import app.log.LogHelper;
import app.res.FeatureInitializer;
import app.res.LocaleManager;
import base.cloud.ConfigReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityStack {
    private static ActivityStack instance;
    /**
     * References are weak, so this list does not keep a finished activity reachable. Cleared or
     * null entries are removed only in onActivityDestroyed and in the single-task sweep of
     * onActivityCreated.
     */
    private final ArrayList<WeakReference<BaseActivity>> activities;
    /**
     * Set on the first runOnce call and never cleared, so the setup runs once for the life of this
     * instance.
     */
    private boolean started = false;

    protected ActivityStack() {
        this.activities = new ArrayList<>();
    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Logs live activities oldest first as a comma-separated list of simple class names, skipping
     * cleared references. For example, two live entries give "printActivityList: A,B".
     */
    private void printActivityList() {
        String str = "";
        for (WeakReference<BaseActivity> weakReference : this.activities) {
            BaseActivity activity;
            if (weakReference != null && (activity = weakReference.get()) != null) {
                if (!str.isEmpty()) {
                    str = str + ",";
                }
                str = str + activity.getClass().getSimpleName();
            }
        }
        LogHelper.info(this, "printActivityList: " + str);
    }

    // One-time initialization, triggered by the first created activity.
    private void runOnce(Context context) {
        if (this.started) {
            return;
        }
        // The flag is raised before any setup step, so a failure further down is not retried on
        // the next activity creation.
        this.started = true;
        LogHelper.info(this, "runOnce: 5.5/2020022700/15827981924670");
        LocaleManager.loadSavedLocale(context);
        if (LocaleManager.hasTranslationTool(context)) {
            LocaleManager.readStringResource(context);
        }
        // These defaults are handed to ConfigReader before FeatureInitializer.init runs.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("ads_interstitial_interval", 10800L);
        hashMap.put("maps_api_channel", "quarterly");
        hashMap.put("maps_url_version", 1);
        hashMap.put("undo_lossless_threshold", 1000000);
        hashMap.put("ads_smart_banner_mh", 470);
        hashMap.put("ads_adaptive_banner", true);
        hashMap.put("google_play_pass_url", "https://goo.gle/2l5eCCP");
        ConfigReader.setDefaults(hashMap);
        FeatureInitializer.init();
        ServiceStarter.createNotificationChannels(context);
    }

    public synchronized void finishOtherActivities(BaseActivity baseActivity) {
        LogHelper.info(this, "finishAllActivities: activity=" + baseActivity);
        // Walks from the newest entry to the oldest and removes nothing. Entries for finished
        // activities stay until onActivityDestroyed or a single-task sweep prunes them.
        for (int size = this.activities.size() - 1; size >= 0; size--) {
            WeakReference<BaseActivity> weakReference = this.activities.get(size);
            if (weakReference != null) {
                BaseActivity other = weakReference.get();
                if (!(other == null || other == baseActivity)) {
                    // prepareDestroy and finish sit in separate try blocks. An exception from the
                    // first still lets finish run, and one failing activity does not stop the
                    // loop.
                    try {
                        other.prepareDestroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        other.finish();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registers a new activity. With singleTask set, it first removes and finishes every older
     * instance of exactly the same class, and prunes dead references on the way.
     */
    public synchronized void onActivityCreated(BaseActivity baseActivity, boolean singleTask) {
        LogHelper.info(this, "activityCreated: activity=" + baseActivity + ",singleTask=" + singleTask);
        BaseActivity other;
        if (singleTask) {
            Class activityClass = baseActivity.getClass();
            // The loop runs backwards so remove(size) only shifts entries that have already been
            // visited.
            for (int size = this.activities.size() - 1; size >= 0; size--) {
                WeakReference<BaseActivity> weakReference = this.activities.get(size);
                if (weakReference != null) {
                    other = weakReference.get();
                    if (other == null) {
                        this.activities.remove(size);
                    } else if (other.getClass().equals(activityClass)) {
                        this.activities.remove(size);
                        try {
                            other.prepareDestroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            other.finish();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } else {
                    this.activities.remove(size);
                }
            }
        }
        // The new activity is appended after the sweep, so its own single-task check can never
        // finish it.
        this.activities.add(new WeakReference(baseActivity));
        printActivityList();
        // Receives the application context, not the activity, so the setup does not hold on to
        // this activity.
        runOnce(baseActivity.getApplicationContext());
    }

    /**
     * Removes the destroyed activity along with any cleared or null references met during the
     * backward walk.
     */
    public synchronized void onActivityDestroyed(BaseActivity baseActivity) {
        BaseActivity other;
        LogHelper.info(this, "activityDestroyed: activity=" + baseActivity);
        for (int size = this.activities.size() - 1; size >= 0; size--) {
            WeakReference<BaseActivity> weakReference = this.activities.get(size);
            if (weakReference != null) {
                other = weakReference.get();
                if (other == null || other == baseActivity) {
                    this.activities.remove(size);
                }
            } else {
                this.activities.remove(size);
            }
        }
        printActivityList();
    }
}
