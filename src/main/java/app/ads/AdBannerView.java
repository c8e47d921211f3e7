package app.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

import base.cloud.Analytics;
import app.res.LocaleManager;
import app.log.LogHelper;

/**
 * The banner view container of advertisement.
 */
public class AdBannerView extends LinearLayout {

    /**
     * Static and shared by all instances, so the analytics event fires only when the state changes
     * process-wide. The first call always fires.
     */
    private static int lastState = -1;

    private AdProvider banner;
    private boolean refreshEnabled;

    /**
     * Constructs an {@code AdBannerView} that loads immediately.
     *
     * @param context   the context
     */
    public AdBannerView(Context context) {
        // Uses type 1 and loads at once.
        this(context, 1, true);
    }

    /**
     * Constructs an {@code AdBannerView} that loads immediately.
     *
     * @param context   the context
     * @param adType    the screen type to show
     */
    public AdBannerView(Context context, int adType) {
        this(context, adType, true);
    }

    /**
     * Constructs an {@code AdBannerView}.
     *
     * @param context   the context
     * @param adType    the screen type to show
     * @param refresh   {@code true} to load the ad immediately
     */
    @SuppressWarnings("WeakerAccess")
    public AdBannerView(Context context, int adType, boolean refresh) {
        super(context);

        // With ads disabled, banner stays null and every other method does nothing. No padding is
        // set either.
        if (!PurchaseChecker.isAdEnabled(context)) {
            // donot instantiate ad-view
            return;
        }

        banner = new AdMobBanner(context, adType);
        refreshEnabled = refresh;

        // The 10dp top padding is counted into the minimum height.
        setPadding(0, LocaleManager.dpToPx(context, 10), 0, 0);

        if (banner instanceof AdMobBanner) {
            banner.setListener(new AdProvider.AdListener() {
                @Override
                public void onAdFailed() {}
                @Override
                public void onAdLoaded() {}
            });
        }
        banner.createView(this, refreshEnabled);

        updateMinHeight();
    }

    /**
     * Re-create the ad view.
     */
    private void reload() {
        // The old view is removed, paused and destroyed before a new one is created. onDestroy is
        // used instead of destroy so the provider keeps its context.
        removeAllViews();
        banner.onPause();
        banner.onDestroy();
        // If load() was never called, the recreated view stays unloaded.
        banner.createView(this, refreshEnabled);
        LogHelper.info(this, "AdSize changed");
    }

    /**
     * Update minimum height of this view.
     */
    private void updateMinHeight() {
        if (banner != null) {
            final int height = banner.getHeight() + getPaddingTop() + getPaddingBottom();
            setMinimumHeight(height);
        }
    }

    /**
     * Loads the advertisement if it was not loaded on construction.
     */
    public void load() {
        if (banner != null && !refreshEnabled) {
            // Set first, so later reloads load at once and repeated calls do nothing.
            refreshEnabled = true;
            banner.loadAd(getContext());
        }
    }

    /**
     * Call when the host Activity is finishing.
     */
    public void destroy() {
        if (banner != null) {
            try {
                banner.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulled after destroy, since the provider has lost its context and cannot be reused.
            banner = null;
        }
    }

    /**
     * Call when the host Activity is pausing.
     */
    public void pause() {
        if (banner != null) {
            try {
                banner.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides this view itself dynamically.
     */
    public void updateVisibility() {
        boolean enabled = PurchaseChecker.isAdEnabled(getContext());
        if (!enabled) {
            // remove this
            removeAllViews();
            // Disabling is permanent for this view: banner is destroyed, and re-enabling later
            // does not recreate it.
            setVisibility(GONE);
            destroy();
        } else {
            // resume this
            if (banner != null) {
                try {
                    banner.onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // send Analytics event
        int state = enabled ? 1 : 0;
        if (state != lastState) {
            lastState = state;
            Analytics.logEvent(getContext(), "ads", lastState > 0 ? "1" : "0");
        }
    }

    /**
     * Called when configuration changed (such as orientation, display size, etc.)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The view is recreated only when refresh reports a size change. The minimum height is
        // updated either way.
        if (banner != null && banner.refresh()) {
            reload();
        }
        updateMinHeight();
    }

    /**
     * Sets the new type of ad screen.
     *
     * @param adType    the screen type to show
     */
    public void setAdType(int adType) {
        if (banner != null && banner.updateAdType(adType)) {
            reload();
        }
        updateMinHeight();
    }
}
