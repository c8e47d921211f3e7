/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): ad sizes only.
 * It never loads or shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public static final AdSize INVALID = new AdSize(0, 0);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored adaptive banner: the given width in dp, about 15 % of it high (50..90 dp). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        if (widthDp <= 0) {
            return INVALID;
        }
        return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp * 15 / 100)));
    }

    /** Height in dp; the smart banner's depends on the screen height. */
    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int dp = height;
        if (this == SMART_BANNER) {
            float screenDp = context.getResources().getDisplayMetrics().heightPixels / density;
            dp = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
        }
        return Math.round(dp * density);
    }
}
