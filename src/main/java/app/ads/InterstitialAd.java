package app.ads;

import android.content.Context;
import android.os.Bundle;

import app.application.ConsentStore;
import base.cloud.Analytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import app.config.BuildFlavor;

/**
 * Interstitial advertisement.
 */

public class InterstitialAd {

    private com.google.android.gms.ads.InterstitialAd interstitial;
    private CloseListener listener;

    /**
     * Constructor.
     *
     * @param context   the context
     * @param autoLoad  {@code true} to load ad image as soon as constructed.
     */
    public InterstitialAd(Context context, boolean autoLoad) {
        // Each early return leaves interstitial null, so loadAd does nothing and showAd returns
        // false.
        if (!PurchaseChecker.isAdEnabled(context)) {
            // ad disabled
            return;
        }
        // The first call here stores the interval start, so no interstitial is built on that call.
        if (!PurchaseChecker.shouldShowInterstitial(context)) {
            // time-out case
            return;
        }

        if (BuildFlavor.RELEASE) {
            if (PurchaseChecker.isInstalledFromPlayStore(context)) {
            }
        } else if (BuildFlavor.DEBUG) {
        }

        interstitial = new com.google.android.gms.ads.InterstitialAd(context);
        interstitial.setAdUnitId("<ADMOB_INTERSTITIAL_AD_UNIT_ID>");
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // The listener is read when the close fires and cleared after one call, so it runs
                // at most once per show.
                CloseListener l = listener;
                if (l != null) {
                    try {
                        l.onAdClosed();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    listener = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdClicked() {}
        });

        if (autoLoad) {
            loadAd(context);
        }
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
     * Loads ad.
     *
     * @param context   the context
     */
    public void loadAd(Context context) {
        if (interstitial == null) return;

        try {
            interstitial.loadAd(buildAdRequest(context));
        } catch (Throwable t) {
            // Dropping the instance makes later loadAd calls do nothing and makes showAd return
            // false.
            interstitial = null;
            t.printStackTrace();
            Analytics.logEventError(context, "etc", "ads-admob-exception");
        }
    }

    /**
     * Displays the advertisement screen.
     *
     * @return  {@code false} if ad screen is not exist or failed to show.
     *          In such cases, {@code listener} is not called.
     */
    public boolean showAd(Context context, CloseListener closeListener) {
        // Each failed check discards the instance, so a new InterstitialAd is needed for the next
        // attempt.
        if (!PurchaseChecker.isAdEnabled(context)) {
            // ad disabled
            interstitial = null;
            return false;
        }
        if (!PurchaseChecker.shouldShowInterstitial(context)) {
            // time-out case
            interstitial = null;
            return false;
        }
        if (interstitial == null) {
            // exception case
            return false;
        }

        // If isLoaded() is false, the instance is dropped instead of kept for a later show.
        if (!interstitial.isLoaded()) {
            // not ready, retry next time
            interstitial = null;
            return false;
        }

        interstitial.show();
        // An instance is used for one show only. The listener is set after showing and read at
        // close time.
        interstitial = null;
        listener = closeListener;
        // Restarts the interval so shouldShowInterstitial returns false until it elapses again.
        PurchaseChecker.recordInterstitialShown(context);
        return true;
    }

    public interface CloseListener {
        void onAdClosed();
    }
}
