package app.config;

/**
 * Build flavour switches. Stands in for the values a build's BuildConfig / product flavour gave:
 * this build is the Google Play release (BaseActivity reports the "appstore" as Play).
 */
public final class BuildFlavor {

    /** Debug build: no. */
    public static final boolean DEBUG = false;

    /** Release build. */
    public static final boolean RELEASE = !DEBUG;

    /** Distributed through Google Play. */
    public static final boolean isGooglePlay = true;

    /** Distributed through the Samsung store. */
    public static final boolean isSamsung = false;

    /** The camera button needs camera hardware and an ACTION_IMAGE_CAPTURE handler. */
    public static final boolean checkCameraFeature = true;

    /** The "what's new" / update notice is shown. */
    public static final boolean updateNoticeEnabled = true;

    private BuildFlavor() {
    }
}
