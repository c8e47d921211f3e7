/*
 * Application subclass that keeps static handles to itself and to an app context. getAppContext
 * prefers the Application instance and otherwise falls back to a context set through
 * setAppContext. On API level 23 and lower, onCreate kills the process when getResources returns
 * null.
 */
package app.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

public class LApplication extends Application {
    private static Context appContext;
    private static LApplication instance;

    public LApplication() {
        instance = this;
        appContext = this;
    }

    public static void setAppContext(Context context) {
        if (instance == null) {
            // A context supplied here is kept only while no LApplication has been constructed.
            // Once one exists, the instance always wins.
            appContext = context;
        }
        Log.i("PhotoEditor", "setAppContext");
    }

    public static Context getAppContext() {
        LApplication application = instance;
        if (application != null) {
            return application;
        }
        Context context = appContext;
        return context != null ? context : null;
    }

    public static LApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PhotoEditor", "onCreate");
        // The resources check runs only on API level 23 and lower.
        if (Build.VERSION.SDK_INT <= 23) {
            checkResources();
        }
    }

    private void checkResources() {
        if (getResources() == null) {
            Log.w("PhotoEditor", "App is replacing and getResources() found to be null, killing process. (Workaround for framework bug 36972466");
            Process.killProcess(Process.myPid());
        }
    }
}
