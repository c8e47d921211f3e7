/*
 * Converts between the three image scaling modes and their lowercase names, Android ImageView
 * scale types and localized labels. Any value or name outside the three falls back to a default,
 * FILL unless the caller passes another.
 */
package lib.image.bitmap;

import android.content.Context;
import android.widget.ImageView;

import java.util.Locale;

import app.res.LocaleManager;

public class ScaleModes {
    public static final int FIT = 0;    // keep aspect ratio
    public static final int FILL = 1;   // crop to keep aspect ratio
    public static final int STRETCH = 2;// violate aspect ratio

    /**
     * Matches src ignoring case. Null or any other text returns modeOnUnknown, so
     * parseModeOr("Stretch", FIT) gives STRETCH and parseModeOr(null, FIT) gives FIT.
     */
    public static int parseModeOr(String src, int modeOnUnknown) {
        String s = src;
        if (s != null) {
            s = s.toLowerCase(Locale.US);
        }
        if ("fit".equals(s)) {
            return FIT;
        }
        if ("stretch".equals(s)) {
            return STRETCH;
        }
        if ("fill".equals(s)) {
            return FILL;
        }
        return modeOnUnknown;
    }

    public static int parseMode(String src){
        return parseModeOr(src, FILL);
    }

    /**
     * Any value other than FIT and STRETCH, out-of-range ones included, maps to CENTER_CROP, the
     * FILL behaviour.
     */
    public static ImageView.ScaleType toScaleType(int rm) {
        if (rm == FIT) {
            return ImageView.ScaleType.FIT_CENTER;
        }
        if (rm == STRETCH) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.CENTER_CROP;
    }

    public static ImageView.ScaleType parseScaleType(String s) {
        return toScaleType(parseMode(s));
    }

    public static String getModeLabel(Context ctx, int value) {
        if (value == ScaleModes.FIT) {
            return LocaleManager.getString2(ctx, 126);
        }
        if (value == ScaleModes.STRETCH) {
            return LocaleManager.getString2(ctx, 128);
        }
        return LocaleManager.getString2(ctx, 127); // ScaleModes.FILL
    }

    /**
     * Out-of-range values become FILL, and valid ones pass through unchanged.
     */
    public static int validateMode(int scaleMode) {
        int myMode = scaleMode;
        if ((scaleMode != ScaleModes.FIT) && (scaleMode != ScaleModes.FILL) && (scaleMode != ScaleModes.STRETCH)) {
            myMode = ScaleModes.FILL; // default value
        }
        return myMode;
    }

    /**
     * Reverses parseModeOr for the three modes. Unknown values come out as "fill", which parses
     * back to FILL.
     */
    public static String modeName(int scaleMode) {
        if (scaleMode == FIT) {
            return "fit";
        }
        if (scaleMode == STRETCH) {
            return "stretch";
        }
        return "fill";
    }
}
