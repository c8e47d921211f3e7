package app.ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The provider class of advertisement system.
 */
public abstract class AdProvider {

    private Context context;
    private int adType;
    /**
     * May be null; callers check before notifying it.
     */
    private AdListener listener;

    /**
     * Constructor.
     *
     * @param context   the context.
     * @param adType    The screen type to show.
     */
    public AdProvider(Context context, int adType) {
        this.context = context;
        // In AdMobBanner, type 0 always selects AdSize.g; other values go through size selection.
        this.adType = adType;
    }

    /**
     * Sets the listener.
     *
     * @param l The listener.
     */
    public void setListener(AdListener l) {
        listener = l;
    }

    /**
     * Gets the screen type to show.
     *
     * @return The screen type to show.
     */
    public final int getAdType() {
        return adType;
    }

    /**
     * Gets the context.
     *
     * @return  The context.
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Gets the listener.
     *
     * @return The listener.
     */
    public AdListener getListener() {
        return listener;
    }

    /**
     * Called when it is paused.
     */
    public void onPause() {}

    /**
     * Called when it is resumed.
     */
    public void onResume() {}

    /**
     * Destroy this and release the context.
     */
    public void destroy() {
        // onDestroy runs before the context is cleared, so subclasses can still use getContext()
        // there. After destroy(), getContext() returns null.
        onDestroy();
        context = null;
    }

    /**
     * Called when it is destroyed internally.
     */
    public void onDestroy() {}

    /**
     * Creates view object for advertisement.
     *
     * @param view  the parent {@code View}.
     * @param load  {@code true} to load immediately.
     */
    public abstract void createView(ViewGroup view, boolean load);

    /**
     * Loads the advertisement.
     *
     * @param context   the context.
     */
    public abstract void loadAd(Context context);

    /**
     * Updates the advertisement's view size.
     *
     * @return  {@code true} if the view size is varied.
     */
    public final boolean updateAdType(int type) {
        // Refresh runs only on an actual type change. Setting the same type returns false without
        // touching the view size.
        if (type != adType) {
            adType = type;
            return refresh();
        }
        return false;
    }

    /**
     * Refresh the advertisement's view size.
     * <p>
     * On configuration changed such as orientation changing or screen width changing, window size is varied,
     * therefore {@code View} object size should change too.
     *
     * @return  {@code true} if the view size is varied.
     */
    public abstract boolean refresh();

    /**
     * Gets the advertisement's view height.
     * @return  .
     */
    public abstract int getHeight();

    /**
     * Listener.
     */
    public interface AdListener {

        /**
         * Called when failed to load the ad.
         */
        void onAdFailed();

        /**
         * Called when loaded the ad successfully.
         */
        void onAdLoaded();

    }

}
