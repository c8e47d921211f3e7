package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import app.res.LocaleManager;

/** Screen size, density and device helpers. */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** Screen width in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in px. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Screen width in dp. */
    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density + 0.5f);
    }

    /** Screen height in dp. */
    public static int getScreenHeightDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density + 0.5f);
    }

    /** The display's densityDpi (dots per inch, e.g. 420), not the scale the Activity form below rounds. */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Density rounded to a whole scale, at least 1 (2.625 gives 3). Memory budgets multiply by it
     * (ToolGifActivity) and icon sizes are re-read when it changes (BackupActivity).
     */
    public static int getDensity(Activity activity) {
        return Math.max(1, Math.round(LocaleManager.getDensity(activity)));
    }

    /** 1, 2 or 3 by density (see LocaleManager.getDensityClass). */
    public static int getDensityClass(Context context) {
        return LocaleManager.getDensityClass(context);
    }

    /** Configuration.SCREENLAYOUT_SIZE_SMALL (1) .. SCREENLAYOUT_SIZE_XLARGE (4). */
    public static int getScreenSizeClass(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * A value that changes whenever the icon dimensions may change: orientation and screen size
     * class. Never -1, so a cached -1 always triggers the first layout.
     */
    public static int getLayoutMode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation * 16 + (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /** Keeps the screen on while a long task runs. */
    public static void setKeepScreenOn(Activity activity, boolean on) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** True when some activity handles the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean hasCameraHardware(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** External storage is mounted read-write. */
    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Device lines for the bug report. */
    public static String getDeviceInfo(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Configuration config = activity.getResources().getConfiguration();
        StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Screen: ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(" px, ").append(getScreenWidthDp(activity)).append('x').append(getScreenHeightDp(activity))
                .append(" dp, density ").append(dm.density).append(" (").append(dm.densityDpi).append(" dpi), size class ")
                .append(getScreenSizeClass(activity)).append('\n');
        sb.append("Locale: ").append(LocaleManager.getLocaleTag(config))
                .append(", app language: ").append(LocaleManager.getLanguage(activity)).append('\n');
        return sb.toString();
    }

    /** Window brightness in percent (1..100); -1 (or any value below 0) follows the system. */
    public static void applyBrightness(Activity activity, int value) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        if (value < 0) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = Math.max(1, Math.min(value, 100)) / 100f;
        }
        window.setAttributes(lp);
    }
}
