package app.res;

import app.log.LogHelper;

/**
 * One-time start-up hook, called by ActivityStack when the first activity is created (after the
 * locale and remote-config defaults are set). It runs once per process.
 */
public final class FeatureInitializer {

    private static boolean initialized = false;

    private FeatureInitializer() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        LogHelper.info(FeatureInitializer.class, "init");
    }
}
