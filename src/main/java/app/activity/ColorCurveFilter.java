/*
 * Converts saved curve values into a color map and runs a CurveFilter from src into dst, resetting
 * the filter and giving it the source size on every call so no state from an earlier bitmap
 * carries over.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import app.editor.CurveMapper;
import base.settings.SettingsStore.FilterValues;

import app.filter.ImageFilter;
import app.filter.histogram.CurveFilter;

public class ColorCurveFilter extends ListBitmapOperation {

    private ImageFilter curve;

    public ColorCurveFilter(Context context, String tag, String text) {
        super(context, tag, text);
        this.curve = new CurveFilter(context, "LColorCurveFilter", "Color Curve");
    }

    @Override
    protected String getKey() {
        return "Filter.Color.Level.Values";
    }

    @Override
    protected void applyFilter(Bitmap src, Bitmap dst, FilterValues values) {
        curve.reset();
        curve.setSize(src.getWidth(), src.getHeight());
        curve.reset();
        curve.setExtra("initHistogram", true);

        // With null values no filtering runs, so dst keeps whatever pixels it already held.
        if (values != null) {
            curve.setExtra("colorMap", CurveMapper.toColorMap(values));
            curve.applyFilter(src, dst, false);
        }
    }
}
