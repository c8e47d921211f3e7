package base.media;

import android.net.Uri;

import app.drawing.ColorValue;
import app.metadata.DimensionValue;

/**
 * Describes a new blank image as a URI, scheme://authority/name?w=..&h=..&color=..[&graphic=..]
 * [&density=..]. core.editor.PhotoView.open reads the same fields back and paints the image.
 */
public class ImageCreator {

    /**
     * A null graphic (or an empty one) means a plain fill with color. Returns null for a size that
     * is not positive.
     */
    public static Uri createImage(String scheme, String authority, String name, int width, int height, int color, ColorValue graphic, DimensionValue density) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        final Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority)
                .appendPath(name == null || name.isEmpty() ? "image" : name)
                .appendQueryParameter("w", Integer.toString(width))
                .appendQueryParameter("h", Integer.toString(height))
                .appendQueryParameter("color", Integer.toString(color));
        if (graphic != null && !graphic.isEmpty()) {
            builder.appendQueryParameter("graphic", graphic.serialize());
        }
        if (density != null && density.isValid()) {
            builder.appendQueryParameter("density", density.toSpecString());
        }
        return builder.build();
    }
}
