package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;

import app.application.ConsentStore;
import base.cloud.Analytics;
import base.cloud.ConfigReader;
import app.config.BuildFlavor;
import lib.ui.widget.ViewUtils;
import app.storage.DisplayUtil;
import app.log.LogHelper;

/**
 * Banner instance of AdMob advertisement.
 */
public class AdMobBanner extends AdProvider {

    private com.google.android.gms.ads.AdView adView;
    /**
     * Starting at 0x0 makes the first updateAdSize always count as a screen change and log it.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.BANNER;

    /**
     * Constructor.
     *
     * @param context   the context
     * @param adType    the screen type to show
     */
    public AdMobBanner(Context context, int adType) {
        super(context, adType);

        // Forced, so adSize is recomputed once even if it equals the initial AdSize.BANNER.
        updateAdSize(context, true);
    }

    /**
     * Updates adSize and returns whether adSize is changed.
     */
    private boolean updateAdSize(Context context, boolean forceUpdate) {
        int densityClass = DisplayUtil.getDensityClass(context);
        int width = DisplayUtil.getScreenWidthDp(context);
        int height = DisplayUtil.getScreenHeightDp(context);

        // determine AdSize
        com.google.android.gms.ads.AdSize newAdSize;
        if (getAdType() == 0) {
            newAdSize = com.google.android.gms.ads.AdSize.BANNER;
        } else {
            newAdSize = chooseAdSize(context, densityClass, width, height);
        }

        // check whether the screen size was changed
        if (width != screenWidth || height != screenHeight) {
            LogHelper.info(this, "Screen size changed: (" + screenWidth + "x" + screenHeight + ")" +
                " -> (" + width + "x" + height + ")");
            // Stored whenever the size differs, even if no update is reported, so later calls
            // compare against the latest screen.
            screenWidth = width;
            screenHeight = height;
            // When both the old and new size are AdSize.SMART_BANNER, the constant alone would report no
            // change. A changed screen must still recreate the view, so the update is forced.
            if (newAdSize == com.google.android.gms.ads.AdSize.SMART_BANNER &&
                adSize == com.google.android.gms.ads.AdSize.SMART_BANNER) {
                // same AdSize constant, but the screen changed: force the update
                LogHelper.info(this, "AdSize.SMART_BANNER");
                forceUpdate = true;
            }
        }

        // nothing to update
        if (!forceUpdate && newAdSize == adSize) {
            return false;
        }

        adSize = newAdSize;
        return true;
    }

    /**
     * Whether the host window is in multi window.
     */
    private boolean isInMultiWindow(Context context) {
        // Only on API 24+ and only for Activity contexts; everything else counts as not
        // multi-window.
        if (Build.VERSION.SDK_INT >= 24 && context instanceof Activity) {
            try {
                return ((Activity)context).isInMultiWindowMode();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Build {@code AdRequest}.
     */
    private static com.google.android.gms.ads.AdRequest buildAdRequest(Context context) {
        Bundle extras = null;
        if (ConsentStore.isNonPersonalized(context)) {
            // request non-personalized ads
            extras = new Bundle();
            extras.putString("npa", "1");
        }

        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
        if (extras != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Called when it is paused.
     */
    @Override
    public void onPause() {
        // Pause reaches the ad view before the base class, and resume after it, so the two mirror
        // each other.
        if (adView != null) {
            try {
                adView.pause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Called when it is destroyed internally.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            // The view is detached before it is destroyed. Nulling it afterwards makes later pause
            // and resume calls skip.
            ViewUtils.detachFromParent(adView);
            try {
                adView.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            adView = null;
        }

        super.onDestroy();
    }

    /**
     * Called when it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            try {
                adView.resume();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Refresh adSize when container size is updated.
     */
    @Override
    public boolean refresh() {
        return updateAdSize(getContext(), false);
    }

    /**
     * Choose the best AdSize.
     */
    private com.google.android.gms.ads.AdSize chooseAdSize(Context context, int densityClass, int width, int height) {
        com.google.android.gms.ads.AdSize adSize = null;

        // Multi-window skips the adaptive path and goes straight to the fixed sizes below.
        if (!isInMultiWindow(context)) {
            // adaptive banner view in portrait, only if its height is at most 90
            if (width < height && ConfigReader.isEnabled("ads_adaptive_banner")) {
                adSize = com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
            }
            // An adaptive result equal to AdSize.INVALID, or one whose getHeight() exceeds 90, is discarded and
            // the fixed sizes apply.
            if (adSize != null && (adSize == com.google.android.gms.ads.AdSize.INVALID || adSize.getHeight() > 90)) {
                adSize = null;
            }
        }

        if (adSize == null) {
            // choose AdSize without adaptive banner view
            adSize = densityClass >= 2 ? com.google.android.gms.ads.AdSize.FULL_BANNER : com.google.android.gms.ads.AdSize.BANNER;

            // smart banner unless landscape, density class 2+ and height below 720
            boolean smartBanner = width <= height || densityClass < 2 || height >= 720;
            if (smartBanner) {
                // A config value of 0 or less turns AdSize.SMART_BANNER off. With min 400, a screen of height
                // 800 gets AdSize.SMART_BANNER.
                long min = ConfigReader.getLong("ads_smart_banner_mh");
                if (min > 0 && height >= min) {
                    adSize = com.google.android.gms.ads.AdSize.SMART_BANNER;
                }
            }
        }

        return adSize;
    }

    /**
     * Gets the advertisement's view height.
     */
    @Override
    public int getHeight() {
        // Clamped at 0, so a negative value never shrinks the container's minimum height below its
        // padding.
        return Math.max(adSize.getHeightInPixels(getContext()), 0);
    }

    /**
     * Create view object for advertisement.
     */
    @Override
    public void createView(ViewGroup view, boolean load) {
        if (BuildFlavor.RELEASE) {
            if (PurchaseChecker.isInstalledFromPlayStore(view.getContext())) {
            }
        } else if (BuildFlavor.DEBUG) {
        }

        adView = new com.google.android.gms.ads.AdView(getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId("<ADMOB_BANNER_AD_UNIT_ID>");

        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The listener is read when the callback fires, so a listener set after createView
                // is still used. Its exceptions are printed and not passed back to the SDK.
                AdListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdFailed();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdLoaded();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });

        // Full width and wrap-content height. The size was set above, before any load.
        view.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With load false, the caller must call loadAd later for anything to show.
        if (load) {
            loadAd(view.getContext());
        }
    }

    /**
     * Load the advertisement.
     */
    @Override
    public void loadAd(Context context) {
        try {
            adView.loadAd(buildAdRequest(context));
        } catch (Throwable t) {
            // Failures are printed and reported as an analytics error event. No retry happens
            // here.
            t.printStackTrace();

            Analytics.logEventError(getContext(), "etc", "ads-admob-exception");
        }
    }

}
