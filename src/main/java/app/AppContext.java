package app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.application.LApplication;

/**
 * Application-wide context and identity: the app context, its label and its version name.
 */
public final class AppContext {

    /** The version the code is built as (also written by VersionNotice, ErrorReporter). */
    private static final String VERSION_NAME = "10.01.01";

    private AppContext() {
    }

    public static Context getContext() {
        return LApplication.getAppContext();
    }

    /** The application label (@string/app_name); "" without a context. */
    public static String getAppName() {
        Context context = getContext();
        if (context != null) {
            try {
                ApplicationInfo info = context.getApplicationInfo();
                CharSequence label = info.loadLabel(context.getPackageManager());
                if (label != null) {
                    return label.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /** The installed version name, e.g. "10.01.01". */
    public static String getAppVersion() {
        Context context = getContext();
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info.versionName != null) {
                    return info.versionName;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return VERSION_NAME;
    }
}
