/*
 * Plain holder for an image filter, its preview bitmap and the container, label and thumbnail view
 * that show it.
 */
package app.activity;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filter.ImageFilter;

public final class PreviewHolder {
    public ImageFilter filter;

    public Bitmap bitmap;

    public LinearLayout container;
    public TextView label;
    public ThumbnailView controller;
}
