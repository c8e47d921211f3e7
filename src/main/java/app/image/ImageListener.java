/*
 * The loader contract BitmapCache drives: start an async load into a view, cancel it, report
 * pending work, and clear.
 */
package app.image;

import android.widget.ImageView;

public abstract class ImageListener {

    public abstract void loadAsync(BitmapCache cache, String path, ImageView view);

    public abstract int getPendingCount();

    public abstract boolean cancel(String path, ImageView view);

    public abstract void clear();
}
